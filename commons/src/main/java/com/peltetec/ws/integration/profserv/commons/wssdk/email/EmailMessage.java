/*
 * Holds one outgoing mail's recipient address, optional cc list, sender user, subject, body and
 * optional attachment files, which EmailHelper reads through the getters when sending. Every
 * public constructor chains to the six-argument one, and attachments can only be added afterwards
 * through setAttachments. A private helper can also fold MIME multipart headers into the subject
 * and body strings.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.email;

import com.peltetec.wssdk.user.WSUser;

import java.io.File;

import org.apache.log4j.Category;

/**
 * Holds an email  message information
 */
public class EmailMessage {

	private Category log = Category.getInstance(EmailMessage.class.getName());

	/**
	 * All fields start null; cc and attachments may stay null, and EmailHelper treats a null cc as
	 * an empty list.
	 */
	private String subject = null;
	private String body = null;
	private String to = null;
	private String[] cc = null;
	private WSUser from = null;
	private File[] attachments = null;

	/**
	 * CRLF line separator and part boundary marker, used only when building the multipart strings
	 * in processMessageAsHtml.
	 */
	private static final String LF = "\r\n";
	private static final String boundary = "DataSeparatorString";

	public EmailMessage(String to, String[] cc, WSUser from, String subject, String txtBody){
		this(to, cc, from, subject, txtBody, null);
	}

	public EmailMessage(String to, WSUser from, String subject, String txtBody){
		this(to, null, from, subject, txtBody, null);
	}

	public EmailMessage(String to, WSUser from, String subject, String txtBody, String htmlBody){
		this(to, null, from, subject, txtBody, htmlBody);
	}

	/**
	 * Attachments are not set here, so a new message has none until setAttachments is called.
	 */
	public EmailMessage(String to, String[] cc, WSUser from, String subject,
			String txtBody, String htmlBody) {
		super();
		// Create the email message
		// The HTML body is not used; the text body is set in both cases
		if(null!=htmlBody){
			this.body = txtBody;
			this.subject = subject;
		}else{
			this.body = txtBody;
			this.subject = subject;
		}

		this.to = to;
		this.from = from;
		this.cc = cc;
	}

	public String getTo() {
		return to;
	}

	public  String[] getCC() {
		return cc;
	}

	public WSUser getFrom(){
		return from;
	}

	public String getSubject(){
		return this.subject;
	}

	public String getBody(){
		return this.body;
	}

	/**
	 * Puts the MIME-Version and multipart/alternative headers plus the text/plain part into the
	 * subject, and the text/html part plus the closing boundary into the body; it uses the
	 * five-argument constructor, so the resulting message's htmlBody is null.
	 */
	private static EmailMessage processMessageAsHtml(
			String to,
			String[] cc,
			WSUser from,
			String subject,
			String txtBody,
			String htmlBody)
	{
		String tmpHtmlContent = LF + "--" + boundary + LF +
	    "Content-Type: text/html" + LF +
	    LF + htmlBody;
		String tmpTxtBody = LF + "--" + boundary + LF +
	    "Content-Type: text/plain; charset=\"UTF-8\"" + LF +
	    LF + txtBody;

		String newSubject = subject + LF +
	    "MIME-Version: 1.0" + LF +
	    "Content-Type: multipart/alternative; boundary=" +
	    boundary + LF +
	    tmpTxtBody + LF +
	    "--" + boundary;

		String newBody = tmpHtmlContent + LF +
	    "--" + boundary + "--" + LF;

		return new EmailMessage(to,cc,from,newSubject,newBody);
	}

	/**
	 * EmailHelper uses the attachment overload only when this array is non-null and has at least
	 * one element.
	 */
	public File[] getAttachments() {
		return attachments;
	}

	public void setAttachments(File[] attachments) {
		this.attachments = attachments;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
