package com.peltetec.wssdk.samples.component.autoaction.notification;

import com.peltetec.wssdk.WSAttributeNotSupportedException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.attribute.WSAttributeValue;
import com.peltetec.wssdk.attribute.WSFileAttributeValue;
import com.peltetec.wssdk.component.WSParameter;
import com.peltetec.wssdk.component.WSParameterFactory;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.component.autoaction.WSProjectAutomaticAction;
import com.peltetec.wssdk.notification.WSNotificationManager;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An automatic action component to that sends an email with a custom message and an
 * optional attachment stored at the project level.
 *
 */
public class ProjectEmailNotificationAutomaticAction extends WSProjectAutomaticAction {
    private static final Logger log = Logger.getLogger(ProjectEmailNotificationAutomaticAction.class);
	/**
	 * The only outcome listed by getReturns, and the result returned when the mail has been sent.
	 */
	private static String DONE_RETURN_VALUE = "Done";

	/**
	 * Parameter that specifies the supported user to send the e-mail to.
	 */
	private static final String USER_TO_EMAIL_PARAM_NAME = "EMAIL_RECIPIENT";
	private static final String USER_TO_EMAIL_PARAM_DESC = "Send To";
	/**
	 * Placeholders in this and the other string parameters are replaced against the project in
	 * execute, so by default the mail goes to the project creator.
	 */
	private static final String USER_TO_EMAIL_PARAM_DEFAULT = "${project.creator.email}";

	/**
	 * Parameter that specifies the subject of the e-mail being sent.
	 */
	private static final String EMAIL_SUBJECT_PARAM_NAME = "EMAIL_SUBJECT";
	private static final String EMAIL_SUBJECT_PARAM_DESC = "Subject";
	private static final String EMAIL_SUBJECT_PARAM_DEFAULT = "The WorldServer project '${project.name}' is now complete.";

	/**
	 * Parameter that specifies the text of the message being sent.
	 */
	private static final String EMAIL_BODY_PARAM_NAME = "EMAIL_BODY";
	private static final String EMAIL_BODY_PARAM_DESC = "Message";
	private static final String EMAIL_BODY_PARAM_DEFAULT = "The WorldServer project '${project.name}' that was submitted by ${project.creator.username} on ${project.creationdate} is now complete.";

	/**
	 * Parameter that specifies the project level attribute that is for attchements.
	 */
	private static final String PROJECT_FILE_ATTACHMENT_ATTRIBUTE_PARAM_NAME = "PROJECT_FILE_ATTACHMENT_ATTRIBUTE_NAME";
	private static final String PROJECT_FILE_ATTACHMENT_ATTRIBUTE_PARAM_DESC = "Attribute Name";
	
    /**
     * Returns the name of this component as it will be displayed in the WorldServer Management Application.
     *
     * @return the name of this component as it will be displayed in the WorldServer Management Application.
     */
    public String getName() {
        return "Send E-mail";
    }

    /**
     * Returns the version of this component.
     *
     * @return the version of this component.
     */
    public String getVersion() {
        return "8.0.2";
    }

    /**
     * Returns the description of this component.
     *
     * @return the description of this component.
     */
    public String getDescription() {
        return "A project-scope automatic action component for workflow-driven email notification.  By default, the "
        		+ "automatic action sends email to the creator of a project.  It is also configurable to send email "
        		+ "to any user, with a configurable subject line and body.\n\n" +
        		"If a user has set up a project-level attachment attribute, an optional parameter--when specified--"
        		+ "will attach the contents of the specified attribute to "
        		+  "the email message.\n\nOne example of the use of this feature would be if a workflow contained "
        		+ "the sample automatic action for generating translation kits.  "
        		+  "Using these two automatic actions in a workflow would attach the generated translation kits for "
        		+ "the project to the email message that is sent.\n\nOther examples "
        		+  "of the use of this feature may include sending out scoping reports when a projects has finished.\n\n"
        		+  "To insert dynamic values into the message, you can use these substitution placeholders in the "
        		+ "arguments (other than Attribute Name): \n" +
        		"${project.attribute.XXX}\n" +
        		"${project.creationdate}\n" +
        		"${project.creator.email}\n" +
        		"${project.creator.firstname}\n" +
        		"${project.creator.lastname}\n" +
        		"${project.creator.fullname}\n" +
        		"${project.creator.username}\n" +
        		"${project.description}\n" +
        		"${project.duedate}\n" +
        		"${project.locale}\n" +
        		"${project.projecttype.name}\n" +
        		"${project.number}\n" +
        		"${project.sourcelocale}\n" +
        		"${project.client.name}\n" +
        		"${project.workgroup}\n" +
        		"${project.name}"
        		;
    }

    /**
     * Returns an array of WSParameters
     *
     * @return the array of parameters for this component.
     */
    public WSParameter[] getParameters() {
    	WSParameter USER_TO_EMAIL_PARAM = WSParameterFactory.createStringParameter(USER_TO_EMAIL_PARAM_NAME, USER_TO_EMAIL_PARAM_DESC, USER_TO_EMAIL_PARAM_DEFAULT);
    	WSParameter EMAIL_SUBJECT_PARAM = WSParameterFactory.createStringParameter(EMAIL_SUBJECT_PARAM_NAME, EMAIL_SUBJECT_PARAM_DESC, EMAIL_SUBJECT_PARAM_DEFAULT);
    	WSParameter EMAIL_BODY_PARAM = WSParameterFactory.createStringParameter(EMAIL_BODY_PARAM_NAME, EMAIL_BODY_PARAM_DESC, EMAIL_BODY_PARAM_DEFAULT);
    	// No default is given. A null or empty value means the mail is sent without attachments.
    	WSParameter ATTRIBUTE_NAME_PARAM = WSParameterFactory.createStringParameter(PROJECT_FILE_ATTACHMENT_ATTRIBUTE_PARAM_NAME, PROJECT_FILE_ATTACHMENT_ATTRIBUTE_PARAM_DESC, null);
    	
    	WSParameter[] AUTOACTION_PARAMS = {USER_TO_EMAIL_PARAM, EMAIL_SUBJECT_PARAM, EMAIL_BODY_PARAM, ATTRIBUTE_NAME_PARAM};
        return AUTOACTION_PARAMS;
    }
    
    /**
     * Returns the array of returns this action can produce.
     *
     * @return the array of possible return values.
     */
    public String[] getReturns() {
        return new String[]{DONE_RETURN_VALUE};
    }

    /**
     * Called by the WorldServer system when this project automatic action is invoked.
     * Sends the configured e-mail, with placeholders replaced, optionally attaching the
     * files held in the given project attachment attribute.
     *
     * @param context the WSContext object that provides access to the WorldServer Object Model.
     * @param parameters map keyed by the WSParameter name for this component.  The values of the map
     * are the values supplied for this component.
     * @param tasks the tasks of the project.
     *
     * @return WSActionResult instances specifying the action to return
     */
    @SuppressWarnings("unchecked")
    public WSActionResult execute(WSContext context, java.util.Map parameters, WSTask[] tasks) {
        // The recipient is checked before placeholder substitution, so only a missing or empty raw
        // value is rejected here. A value that becomes empty after substitution is not checked.
        String userToNotify = (String) parameters.get(USER_TO_EMAIL_PARAM_NAME);

        if (userToNotify == null || userToNotify.length() == 0) {
            return new WSActionResult("Error", "Missing parameter: " + USER_TO_EMAIL_PARAM_DESC);
        }

        String emailSubject = (String) parameters.get(EMAIL_SUBJECT_PARAM_NAME);
        // Only null falls back to the default. An empty subject is kept and sent as is.
        if (emailSubject == null)
        	emailSubject = EMAIL_SUBJECT_PARAM_DEFAULT;
        
        String emailText = (String) parameters.get(EMAIL_BODY_PARAM_NAME);
        if (emailText == null)
        	emailText = EMAIL_BODY_PARAM_DEFAULT;
        
        // Null becomes empty so that one test for empty decides whether attachments are read.
        String projectFileAttachmentAttribute = (String) parameters.get(PROJECT_FILE_ATTACHMENT_ATTRIBUTE_PARAM_NAME);
        if (projectFileAttachmentAttribute == null)
        	projectFileAttachmentAttribute = "";
        
        // The first task gives the project for attachments and the replacer needs tasks. An empty
        // array is rejected before any mail is sent.
        if(tasks.length < 1)
        	return new WSActionResult("Error", "There are no tasks in the project");
        
        // The recipient, body and subject are substituted, but the attribute name is not, as the
        // description states.
        ParameterReplacer replacer = new ParameterReplacer(context, tasks);
        userToNotify = replacer.replaceParameters(userToNotify);
        emailText = replacer.replaceParameters(emailText);
        emailSubject = replacer.replaceParameters(emailSubject);
        
    	File[] attachments = null;
        // If the user did not specify an attachment attribute, don't attempt to retrieve it.
        if (projectFileAttachmentAttribute != null && !projectFileAttachmentAttribute.equals("")) {

        	// All tasks passed in belong to this project, so the first one is enough to reach it.
        	WSProject project = tasks[0].getProject();
        	
        	try {
				// An unknown attribute name throws WSAttributeNotSupportedException, which is
				// turned into an error result below.
				WSAttributeValue attributeValue = project.getAttributeValue(projectFileAttachmentAttribute);

				// A null value also fails instanceof, so an attribute with no value set returns
				// this error instead of sending the mail without attachments.
				if (!(attributeValue instanceof WSFileAttributeValue))
					return new WSActionResult("Error", "Specified attribute (" + projectFileAttachmentAttribute + ") is not an attachment attribute.");
				
				if (attributeValue != null)
					attachments = ((WSFileAttributeValue)attributeValue).getValues();
				
			} catch (WSAttributeNotSupportedException e) {
	        	return new WSActionResult("Error", "Specified attribute (" +
	        			projectFileAttachmentAttribute +
	        			") does not exist for the project.");
			}
        }

        // Get the notification manager, through the context.
        WSNotificationManager notification = context.getNotificationManager();
        // Attachments stays null when no attribute was named, and then the overload without files
        // is used.
        if (attachments == null)
        	notification.sendNotification(userToNotify, emailSubject, emailText);
        else
        	notification.sendNotification(userToNotify, emailSubject, emailText, attachments);

        // The message reports the recipient after placeholder substitution.
        return new WSActionResult(DONE_RETURN_VALUE, "E-mail sent to: '" + userToNotify + "'");
    }


	/**
	 * Copies source into target in 1024-byte chunks, creating or overwriting target. Returns false
	 * and logs when reading or writing fails. Errors while closing are ignored and the method
	 * still returns true.
	 */
	private boolean copyFile(File source, File target) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
        try {
        	inputStream = new FileInputStream(source);
        	outputStream = new FileOutputStream(target);
        	
        	byte[] buffer = new byte[1024];
        	int len;
        	// read returns -1 at end of stream. It cannot return 0 with a non-empty buffer, so the
        	// loop ends only at the end of the data.
        	while ((len = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, len);
			}
		} catch (IOException e) {
			log.error("ERROR: Creating TKit.  The exception is: " + e);
			return false;
		} finally {
			try {
				if (null != inputStream)
					inputStream.close();
				
				if (null != outputStream)
					outputStream.close();
			} catch (IOException ioe) {
				// not doing anything here
			}
		}
		
		return true;
	}
}
