/*
 * Abstract base for an automatic action on a group of projects that sends e-mail from a template.
 * execute reads the message type's type flag from the configuration file: for yes it builds one
 * combined e-mail for all projects, and otherwise it builds one e-mail per project. Building walks
 * the projects in order. For each one it runs defineVariables on that project's active tasks,
 * fills the template for that project and puts the body built so far in front of it. The total is
 * then wrapped in header and footer text. The variable maps are instance state that nothing here
 * clears, so entries from one project stay for the next unless overwritten.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.email;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.RegexHelper;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomProjectGroupAutomaticActionWithParameters;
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

public abstract class ProjectGroupEmailNotification
        extends WSCustomProjectGroupAutomaticActionWithParameters
{
    private final Category log = Category.getInstance(
            ProjectGroupEmailNotification.class.getName());
    private static final String ATTR_MESSAGE_TYPE = "messageType";
    private static final String ATTR_CONFIG_FILE = "configFile";
    /**
     * Set by preLoadParameters; selects the message inside the configuration file.
     */
    private String messageType = null;
    /**
     * Relative to the configuration directory; null until preLoadParameters runs.
     */
    private String configFile = null;
    /**
     * Shared values from addVariable and parseProjectAttributes; because nothing clears it, a key
     * set for one project keeps its value for later projects that do not set it again.
     */
    private Map variables = new HashMap();
    private Map htmlOnlyVariables = new HashMap();
    private Map txtOnlyVariables = new HashMap();

    public ProjectGroupEmailNotification()
    {
    }

    /**
     * Called once per project while building, with that project's active tasks rather than the
     * tasks passed to execute.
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
     * Only IOException becomes an error result; otherwise the result is always Done, and the
     * subclass sets none here.
     */
    public WSActionResult execute(WSContext context, WSProject[] projects,
            WSAssetTask[] tasks)
    {
        try
        {
            // Parsed here only to read the type flag; prepareEmail parses the file again for each
            // message it builds.
            EmailParser email = new EmailParser(
                    new File(WSUtils.getConfigDirectory(context), this.configFile));
            email.loadMessageType(this.messageType);
            String projectScope = email.getType();
            log.error("Project Scope: " + projectScope);
            // For example, with three projects and a flag other than yes, the else branch sends
            // three e-mails, each built from a one-element array; with yes, one e-mail covers all
            // three.
            if ("yes".equalsIgnoreCase(projectScope))
            {
                EmailHelper.sendEmail(context,
                        prepareEmail(context, projects, this.messageType));
            }
            else
            {
                for (WSProject project : projects)
                {
                    EmailHelper.sendEmail(context,
                            prepareEmail(context, new WSProject[]{project},
                                    this.messageType));
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            log.error("Error sending message", e);
            return new WSActionResult("Error", "Error sending message: " + e);
        }
        return new WSActionResult("Done", "Done");
    }

    /**
     * An empty projects array leaves currentMessage null, so reading its body throws
     * NullPointerException. Each project's message replaces the previous one, so the addresses,
     * subject and attachments come from the last project while the body accumulates.
     */
    private EmailMessage prepareEmail(WSContext context, WSProject[] projects,
            String messageType) throws IOException
    {
        EmailParser email = new EmailParser(
                new File(WSUtils.getConfigDirectory(context), this.configFile));
        email.loadMessageType(messageType);

        log.error("Email: " + messageType);

        EmailMessage currentMessage = null;
        //add project specific info inside this
        for (WSProject project : projects)
        {
            WSAssetTask[] tasks = WSAAUtils.getAssetTasks(project.getActiveTasks());
            // Values defined for this project overwrite same-named ones from earlier projects
            // before the template is filled.
            this.defineVariables(context, tasks);
            //for each project, read the email body, and add the contents to the currentMessage body
            currentMessage = prepareEmail(context, project, email, currentMessage);
        }
        //add auxillary portions (header n footer)
        String currentBody =
                prepareAuxillaryText(email.getHeader("text")) + "\n" + currentMessage
                        .getBody();
        email.getHeader("html");

        // The resulting body is the header, a newline, the accumulated body, a newline and then
        // the footer.
        currentBody += "\n" + prepareAuxillaryText(email.getFooter("text"));
        email.getFooter("html");
        currentMessage.setBody(currentBody);
        log.error("CURRENT MESSAGE: " + currentMessage.getBody());

        return currentMessage;
    }

    /**
     * Applies only the shared variables, with the values left by the last project processed;
     * text-only and HTML-only values are not used here.
     */
    private String prepareAuxillaryText(String text)
    {
//replace variables in header or footer text
        Set keys = this.variables.keySet();
        for (Object key : keys)
        {
            String var = (String) key;
            String val = (String) this.variables.get(var);
            text = parseMessage(text, var, val);
        }
        return text;
    }

    /**
     * Fills the template for one project. When existingMessage is given, its body goes before this
     * project's bodies before replacement, so with projects A and B the text body becomes A's
     * body, a newline, then B's template.
     */
    public EmailMessage prepareEmail(WSContext context, WSProject project,
            EmailParser email, EmailMessage existingMessage) throws IOException
    {
        parseProjectAttributes(project,email.getBody("text"));
        parseProjectAttributes(project,email.getBody("html"));
        // The To field is scanned as well, so project attribute placeholders in the recipient line
        // also get values.
        parseProjectAttributes(project,email.getTo());


        Set keys = this.variables.keySet();
        // Taken after the attribute scans so their entries are included; the map must not change
        // until the loop ends, or the iterator fails.
        Iterator it = keys.iterator();

        String toUser = email.getTo();
        String cc = email.getCC();
        String fromUser = email.getFromUser();
        String subject = email.getSubject();

        String txtBody = email.getBody("text");
        String htmlBody = email.getBody("html");

        if (null != existingMessage)
        {
            log.error("EXISTING BODY: " + existingMessage.getBody());
            // An empty or missing body gets nothing prepended and stays as it is.
            if (txtBody != null && !"".equals(txtBody))
            {
                txtBody = existingMessage.getBody() + "\n" + txtBody;
                log.error("Updated TXT BODY: " + txtBody);
            }
            if (null != htmlBody && !"".equals(htmlBody))
            {
                // The HTML body is joined with a paragraph tag instead of a newline.
                htmlBody = existingMessage.getBody() + "<p>" + htmlBody;
                log.error("Updated HTML BODY: " + htmlBody);
            }
        }

        // Replacement also runs over the prepended earlier body, not just this project's template.
        while (it.hasNext())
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
        if (txtBody != null)
        {
            txtBody = prepareTextOnly(txtBody);
        }
        if (htmlBody != null)
        {
            htmlBody = prepareHtmlOnly(htmlBody);
        }

        log.error("SUBJECT: " + subject);
        log.error("txtBody: " + txtBody);
        log.error("htmlBody: " + htmlBody);

        EmailMessage message = new EmailMessage(toUser, CollectionUtils.csvToArray(cc),
                WSUtils.getUser(context, fromUser), subject, txtBody, htmlBody);

        //attach some files (if any..)
        File[] attachments = getFileAttachments(project,
                email.getAttachmentAttributes());
        // Attachments come from this project only; each project's message replaces the previous
        // one.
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
        // A template without that text has nothing to scan.
        if (null == text)
        {
            return;
        }

        //define the expression
String attributeNamePattern = "\\$\\{project\\.attribute\\.(.*?)\\}";
// The reluctant group stops at the first closing brace, so two placeholders on one line give two
// separate names.
Pattern pattern = Pattern.compile(attributeNamePattern);

        //create a matcher with an attribute
Matcher m = pattern.matcher(text);

        //if matches get attribute value
        while (m.find())
        {
            // The value is stored under the whole matched placeholder, with <UNDEFINED> for an
            // unset or empty attribute.
            String attributeName = m.group(1);
        	if (null != attributeName)
        	{
                    //retrieve desired attribute value
                    String attrVal = project.getAttribute(attributeName);

            //if attribute is set
            if (null != attrVal && !"".equals(attrVal))
            {
                    //set this value to be used
            	this.variables.put(m.group(0)	, attrVal);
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

            // A null or empty name list gives null; otherwise an array of all files found,
            // possibly empty.
            if (null != attachmentAttrNames && attachmentAttrNames.length > 0)
            {
                for (String attrName : attachmentAttrNames)
                {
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

        private String parseMessage(String message, String variable, String replace)
        {
            // Every replacement is logged with its value, once per field and body it is applied
            // to.
            log.error("Replacing: " + variable + " with " + replace);
            message = RegexHelper.replaceVariable(message, variable, replace);
            return message;
        }

        public abstract String[] getReturns();

        public abstract String getName();

        public abstract String getDescription();

        /**
         * Must run before execute so that both the message type and the file name are set.
         */
        protected void preLoadParameters(Map parameters)
                throws WSInvalidParameterException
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
                    WSParameterFactory.createStringParameter("configFile",
                            "Configuration file", "emailMessage.xml")};
        }
    }
