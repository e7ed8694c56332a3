/*
 * Abstract base for an automatic action that sends one e-mail per run, built from a message type
 * in a template file. execute lets the subclass fill placeholder values through defineVariables;
 * prepareEmail then loads the template and adds a value for every ${project.attribute.NAME}
 * placeholder found in the bodies. It replaces shared values in the addresses, subject and bodies
 * and body-specific values in their own body, and attaches files named by the template's
 * attachment attributes. EmailHelper then sends the result. The variable maps and the action
 * result are instance state that nothing here clears, so values from earlier runs of the same
 * instance stay unless overwritten.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.email;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.RegexHelper;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomProjectAutomaticActionWithParameters;
import com.peltetec.ws.integration.profserv.commons.wssdk.email.EmailHelper;
import com.peltetec.ws.integration.profserv.commons.wssdk.email.EmailMessage;
import com.peltetec.ws.integration.profserv.commons.wssdk.email.EmailParser;
import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.WSParameter;
import com.peltetec.wssdk.component.WSParameterFactory;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.workflow.WSProject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

public abstract class ProjectEmailNotification
        extends WSCustomProjectAutomaticActionWithParameters
{
    private final Category log = Category.getInstance(
            ProjectEmailNotification.class.getName());
    private static final String ATTR_MESSAGE_TYPE = "messageType";
    private static final String ATTR_CONFIG_FILE = "configFile";
    /**
     * Set by preLoadParameters and passed to prepareEmail by execute.
     */
    private String messageType = null;
    /**
     * Relative to the configuration directory; null until preLoadParameters runs.
     */
    private String configFile = null;
    /**
     * Shared placeholder values filled by addVariable and by parseProjectAttributes; a later put
     * under the same key replaces the earlier value.
     */
    private Map variables = new HashMap();
    private Map htmlOnlyVariables = new HashMap();
    private Map txtOnlyVariables = new HashMap();

    public ProjectEmailNotification()
    {
    }

    /**
     * Called first in execute; subclasses fill the variable maps and set the action result here.
     */
    public abstract void defineVariables(WSContext context, WSAssetTask[] tasks);

    protected void addVariable(String name, String val)
    {
        this.variables.put(name, val);
    }

    protected void addTextOnlyVariable(String name, String val)
    {
        this.txtOnlyVariables.put(name, val);
    }

    protected void addHtmlOnlyVariable(String name, String val)
    {
        this.htmlOnlyVariables.put(name, val);
    }

    /**
     * Needs at least one task, because the project is taken from tasks[0]. Only IOException
     * becomes an error result; any other exception from defineVariables, preparation or sending
     * propagates. The message is sent before the result is checked, so a missing result still
     * leaves the e-mail sent.
     */
    public WSActionResult execute(WSContext context, WSAssetTask[] tasks)
    {
        try
        {
            defineVariables(context, tasks);
            EmailHelper.sendEmail(context, prepareEmail(context, tasks[0].getProject(),
                    this.messageType));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            log.error("Error sending message", e);
            return new WSActionResult("Error", "Error sending message: " + e);
        }
        // Without a result from the subclass, the action reports an error even though sending
        // succeeded.
        WSActionResult result = getActionResult();
        if (result == null)
        {
            result = new WSActionResult("Error",
                    "The action result has not been set in the implementing class!");
        }
        return result;
    }

    public EmailMessage prepareEmail(WSContext context, WSProject project,
            String messageType) throws IOException
    {
        EmailParser email = new EmailParser(
                new File(WSUtils.getConfigDirectory(context), this.configFile));
        // Must come before the getters, which read the selected message.
        email.loadMessageType(messageType);
        String toUser = email.getTo();
        String cc = email.getCC();
        String fromUser = email.getFromUser();
        String subject = email.getSubject();
        String txtBody = email.getBody("text");
        String htmlBody = email.getBody("html");

        // Only the two bodies are scanned for project attribute placeholders; the values go into
        // the shared map, so they are also replaced in the addresses and subject wherever the same
        // placeholder appears there.
        parseProjectAttributes(project,email.getBody("text"));
        parseProjectAttributes(project,email.getBody("html"));
        
        // Read after parseProjectAttributes so that the project attribute entries are included in
        // the loop.
        Set keys = this.variables.keySet();
        for (Iterator it = keys.iterator(); it.hasNext();)
        {
            String var = (String) it.next();
            String val = (String) this.variables.get(var);

            toUser = parseMessage(toUser, var, val);
            cc = parseMessage(cc, var, val);
            fromUser = parseMessage(fromUser, var, val);
            subject = parseMessage(subject, var, val);
            if (txtBody != null)
            {
                txtBody = parseMessage(txtBody, var, val);
            }
            if (htmlBody != null)
            {
                htmlBody = parseMessage(htmlBody, var, val);
            }
        }
        // Text-only and HTML-only variables are applied after the shared ones, so they apply even
        // with no shared variables, and their placeholders brought in by a shared value are
        // replaced too.
        if (txtBody != null)
        {
            txtBody = prepareTextOnly(txtBody);
        }
        if (htmlBody != null)
        {
            htmlBody = prepareHtmlOnly(htmlBody);
        }
        // cc passes through CollectionUtils.csvToArray and the sender name through WSUtils.getUser
        // before the message is built.
        EmailMessage message = new EmailMessage(toUser, CollectionUtils.csvToArray(cc),
                WSUtils.getUser(context, fromUser), subject, txtBody, htmlBody);

        //attach files if required
        File[] attachments = getFileAttachments(project,
                email.getAttachmentAttributes());
        // getFileAttachments returns null when the template names no attachment attributes, and an
        // empty array when none of them hold files; in both cases the message has no attachments.
        if (null != attachments && attachments.length > 0)
        {
            message.setAttachments(attachments);
        }

        return message;
    }

    /**
     * Registers the values of project attributes referenced in the text as variables.
     *
     * @param project project supplying the attribute values
     * @param text text containing the attribute variables
     */
    private void parseProjectAttributes(WSProject project, String text)
    {
        // A template without that body format has nothing to scan.
        if (null == text)
        {
            return;
        }

        //define the expression
        String attributeNamePattern = "\\$\\{project\\.attribute\\.(.*?)\\}";
        // The reluctant group stops at the first closing brace, so for "${project.attribute.Owner}
        // and ${project.attribute.Due}" the two matches give Owner and Due, not one name spanning
        // both.
        Pattern pattern = Pattern.compile(attributeNamePattern);

        //create a matcher with an attribute
        Matcher m = pattern.matcher(text);

        //if matches get attribute value
        while (m.find())
        {
            String attributeName = m.group(1);
            // Each value is stored under the whole matched placeholder, for example
            // ${project.attribute.Owner}, and an unset or empty attribute maps to the <UNDEFINED>
            // marker, so every found placeholder gets a value.
            if (null != attributeName)
            {
                //retrieve desired attribute value
                String attrVal = project.getAttribute(attributeName);

                //if attribute is set
                if (null != attrVal && !"".equals(attrVal))
                {
                    //set this value to be used
                    this.variables.put(m.group(0), attrVal);
                }
                else
                {
                    //if value not there, use the "<UNDEFINED>" marker
                    this.variables.put(m.group(0), "<UNDEFINED>");
                }
            }
        }
    }

    /**
     * By passing attribute names as params, this method allows to obtain a list of <code>File</code> object
     * attachments (files that are associated with attributes) from the <code>project</code> passed.
     *
     * @param project          <code>WSProject</code> project that performs the execution
     * @param attachmentAttrNames attachment attribute names to be retrieved
     * @return <code>File[]</code> file attachments linked with attributes
     */
    protected File[] getFileAttachments(WSProject project,
            String[] attachmentAttrNames)
    {
        // retrieve a collection of attribute values through project
        List<File> fileAttachments = new ArrayList<File>();

        // A null or empty name list gives null; a non-empty list always gives an array, possibly
        // empty, with files from all listed attributes combined in list order.
        if (null != attachmentAttrNames && attachmentAttrNames.length > 0)
        {
            for (String attrName : attachmentAttrNames)
            {
                // Attributes that hold no files are skipped and do not stop the rest of the list.
                File[] projectAttachments = WSAttributeUtils.getFileAttribute(null,
                        project, attrName);
                if (null != projectAttachments && projectAttachments.length > 0)
                {
                    fileAttachments.addAll(Arrays.asList(projectAttachments));
                }
            }

            //return values collection as an array
            return fileAttachments.toArray(new File[fileAttachments.size()]);
        }
        else
        {
            //nothing to return
            return null;
        }
    }

    /**
     * Chains each HTML-only replacement on the output of the previous one.
     */
    private String prepareHtmlOnly(String htmlBody)
    {
        Set htmlKeys = this.htmlOnlyVariables.keySet();
        for (Iterator htmlIt = htmlKeys.iterator(); htmlIt.hasNext();)
        {
            String var = (String) htmlIt.next();
            String val = (String) this.htmlOnlyVariables.get(var);
            htmlBody = parseMessage(htmlBody, var, val);
        }
        return htmlBody;
    }

    /**
     * Chains each text-only replacement on the output of the previous one.
     */
    private String prepareTextOnly(String txtBody)
    {
        Set txtKeys = this.txtOnlyVariables.keySet();
        for (Iterator txtIt = txtKeys.iterator(); txtIt.hasNext();)
        {
            String var = (String) txtIt.next();
            String val = (String) this.txtOnlyVariables.get(var);
            txtBody = parseMessage(txtBody, var, val);
        }
        return txtBody;
    }

    /**
     * Matching rules for a placeholder belong to RegexHelper.replaceVariable.
     */
    private String parseMessage(String message, String variable, String replace)
    {
        message = RegexHelper.replaceVariable(message, variable, replace);
        return message;
    }

    public abstract String[] getReturns();

    public abstract String getName();

    public abstract String getDescription();

    public void setActionResult(WSActionResult actionResult)
    {
        this.actionResult = actionResult;
    }

    public WSActionResult getActionResult()
    {
        return this.actionResult;
    }

    /**
     * Null until a subclass calls setActionResult; execute turns that into an error result.
     */
    private WSActionResult actionResult = null;

    /**
     * Must run before execute so that both the message type and the file name are set.
     */
    protected void preLoadParameters(Map parameters) throws WSInvalidParameterException
    {
        this.messageType = preLoadParameter(parameters, "messageType", true);
        this.configFile = preLoadParameter(parameters, "configFile", true);
    }

    /**
     * Declares the parameters read by preLoadParameters, with defaults default and
     * emailMessage.xml.
     */
    public WSParameter[] getParameters()
    {
        return new WSParameter[]{WSParameterFactory
                .createStringParameter("messageType", "Message type", "default"),
                WSParameterFactory.createStringParameter("configFile", "Configuration file",
                        "emailMessage.xml")};
    }
}
