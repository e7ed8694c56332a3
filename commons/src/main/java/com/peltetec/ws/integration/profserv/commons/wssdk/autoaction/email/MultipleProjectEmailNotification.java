/*
 * Abstract base for an automatic action that fills an e-mail template with values supplied by a
 * subclass. execute calls the subclass's defineVariables, which stores placeholder values through
 * addVariable, addTextOnlyVariable and addHtmlOnlyVariable, and then returns whatever action
 * result the subclass set; execute does not itself build or send a message. prepareEmail reads one
 * message type from the configured file, replaces shared variables in the recipients, sender,
 * subject and both bodies, applies body-specific variables to their own body, and wraps the
 * outcome in an EmailMessage. The three maps and the action result live on the instance, so values
 * stored by one defineVariables call are still there for later prepareEmail calls.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.email;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.RegexHelper;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomProjectAutomaticActionWithParameters;
import com.peltetec.ws.integration.profserv.commons.wssdk.email.EmailMessage;
import com.peltetec.ws.integration.profserv.commons.wssdk.email.EmailParser;
import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.WSParameter;
import com.peltetec.wssdk.component.WSParameterFactory;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.workflow.WSProject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public abstract class MultipleProjectEmailNotification
	extends WSCustomProjectAutomaticActionWithParameters
{

    private final Category log = Logger.getLogger(MultipleProjectEmailNotification.class.getName());

    private static final String ATTR_MESSAGE_TYPE = "messageType";
    private static final String ATTR_CONFIG_FILE = "configFile";

    /**
     * Filled from the messageType parameter by preLoadParameters; prepareEmail does not read it
     * and uses its own messageType argument instead.
     */
    public String messageType = null;
    /**
     * File name resolved inside the configuration directory; it stays null until preLoadParameters
     * runs, and a null child name makes the File constructor in prepareEmail throw
     * NullPointerException.
     */
    private String configFile = null;

    /**
     * Maps placeholder name to replacement value for every address field, the subject and both
     * bodies; adding the same name twice keeps only the last value.
     */
    private Map variables = new HashMap();
    /**
     * Applied to the HTML body only, after all shared variables.
     */
    private Map htmlOnlyVariables = new HashMap();
    /**
     * Applied to the text body only, after all shared variables.
     */
    private Map txtOnlyVariables = new HashMap();

    public MultipleProjectEmailNotification()
    {
    }

    /**
     * Subclasses fill the variable maps here from the context and tasks; if they never call
     * setActionResult, execute returns an error result.
     */
    public abstract void defineVariables(WSContext context, WSAssetTask[] tasks) throws WSAisException;

    protected void addVariable(String name, String val)
    {
        variables.put(name, val);
    }

    protected void addTextOnlyVariable(String name, String val)
    {
        txtOnlyVariables.put(name, val);
    }

    protected void addHtmlOnlyVariable(String name, String val)
    {
        htmlOnlyVariables.put(name, val);
    }

    /**
     * Runs defineVariables and reports the subclass's result; a WSAisException is rethrown as the
     * unchecked WSRuntimeException, so no result is returned in that case.
     */
    public WSActionResult execute(WSContext context, WSAssetTask tasks[])
    {
        try
        {
            defineVariables(context, tasks);
        }
        catch (WSAisException e)
        {
            throw new WSRuntimeException("Error sending email notification", e);
        }
        
        WSActionResult result = getActionResult();
        // A subclass that never called setActionResult still gets a non-null result, marked as an
        // error.
        if ( result == null ) {
        	result = new WSActionResult(
				"Error",
				"The action result has not been set in the implementing class!"
			);
        }
        
        return result;
        
    }

    public EmailMessage prepareEmail(WSContext context, WSProject project, String messageType)
        throws IOException, WSAisException
    {
    	log.error("PrepareEmail: ");
        // Requires preLoadParameters to have set configFile first.
        EmailParser email = new EmailParser(new File(WSUtils.getConfigDirectory(context), configFile));
        // Selects which message in the file the getters below read from.
        email.loadMessageType(messageType);

        String toUser = email.getTo();
        String cc = email.getCC();
        String fromUser = email.getFromUser();
        String subject = email.getSubject();

        // Either body may be null when the template lacks that format; a null body skips all
        // replacement and reaches EmailMessage as null.
        String txtBody = email.getBody("text");
        String htmlBody = email.getBody("html");

        // now, let's go through the list of variables and replace each one
        Set keys = variables.keySet();
        // HashMap order is unspecified, so a value that itself contains another shared placeholder
        // may or may not be replaced. The text-only and HTML-only variables are applied after the
        // loop, so they apply even with no shared variables.
        for (Iterator it = keys.iterator(); it.hasNext();)
        {
            String var = (String) it.next();
            String val = (String) variables.get(var);

            toUser = parseMessage(toUser, var, val);
            cc = parseMessage(cc, var, val);
            fromUser = parseMessage(fromUser, var, val);
            subject = parseMessage(subject, var, val);

            if (txtBody != null) {
                txtBody = parseMessage(txtBody, var, val);
            }
            if (htmlBody != null) {
                htmlBody = parseMessage(htmlBody, var, val);
            }
        }
        if (txtBody != null) {
            txtBody = prepareTextOnly(txtBody);
        }
        if (htmlBody != null) {
            htmlBody = prepareHtmlOnly(htmlBody);
        }
		log.error("To: " + toUser);
		log.error("CC: " + cc);
		log.error("FROM: " + fromUser);
		log.error("subject: " + subject);
		log.error("EMAIL TEXT:" + txtBody);
		               
        // The cc string is turned into an array by CollectionUtils.csvToArray, and the sender name
        // is resolved to a user through WSUtils.getUser.
        return new EmailMessage(toUser, CollectionUtils.csvToArray(cc), WSUtils.getUser(context, fromUser),
            subject, txtBody, htmlBody);
    }

    /**
     * Replaces each HTML-only placeholder in turn, each step working on the output of the previous
     * one.
     */
    private String prepareHtmlOnly(String htmlBody)
    {
        Set htmlKeys = htmlOnlyVariables.keySet();
        for (Iterator htmlIt = htmlKeys.iterator(); htmlIt.hasNext();)
        {
            String var = (String) htmlIt.next();
            String val = (String) htmlOnlyVariables.get(var);
            htmlBody = parseMessage(htmlBody, var, val);
        }
        return htmlBody;
    }

    /**
     * Same chaining as prepareHtmlOnly, using the text-only map.
     */
    private String prepareTextOnly(String txtBody)
    {
        Set txtKeys = txtOnlyVariables.keySet();
        for (Iterator txtIt = txtKeys.iterator(); txtIt.hasNext();)
        {
            String var = (String) txtIt.next();
            String val = (String) txtOnlyVariables.get(var);
            txtBody = parseMessage(txtBody, var, val);
        }
        return txtBody;
    }

    /**
     * Single point where one placeholder is replaced; the matching rules belong to
     * RegexHelper.replaceVariable.
     */
    private String parseMessage(String message, String variable, String replace)
    {
        message = RegexHelper.replaceVariable(message, variable, replace);
        return message;
    }

    public abstract String[] getReturns();

    public abstract String getName();

    public abstract String getDescription();

    public void setActionResult(WSActionResult actionResult) {
        this.actionResult = actionResult;
    }
    
    public WSActionResult getActionResult()
    {
        return actionResult;
    }
    /**
     * Stays null until a subclass calls setActionResult, which is what execute checks for.
     */
    private WSActionResult actionResult = null;
    /**
     * Must run before prepareEmail so that configFile is set.
     */
    protected void preLoadParameters(Map parameters) throws WSInvalidParameterException
    {
        messageType = preLoadParameter(parameters, ATTR_MESSAGE_TYPE, true);
        configFile = preLoadParameter(parameters, ATTR_CONFIG_FILE, true);
    }

    /**
     * Declares the two string parameters read by preLoadParameters, with defaults default and
     * emailMessage.xml.
     */
    public WSParameter[] getParameters()
    {
        return new WSParameter[] {
            WSParameterFactory
                .createStringParameter("messageType", "Message type", "default"),
            WSParameterFactory.createStringParameter("configFile", "Configuration file",
                "emailMessage.xml") };
    }

}
