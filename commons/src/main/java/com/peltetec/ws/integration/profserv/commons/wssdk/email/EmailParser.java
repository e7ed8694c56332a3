package com.peltetec.ws.integration.profserv.commons.wssdk.email;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSXMLUtils;
import com.peltetec.wssdk.WSRuntimeException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses an XML file and provides the email message content and the to/from/cc details
 */
public class EmailParser {

	private Document document = null;
	/**
	 * message stays null until loadMessageType runs. Every getter calls validate() first, so
	 * reading before a type is loaded throws WSRuntimeException.
	 */
	private Element message = null;

	private Category log = Category.getInstance(EmailParser.class.getName());

	/**
	 * @param xmlFilePath Path of the XML file to load
	 */
	public EmailParser(String xmlFilePath) throws IOException {
		document = WSXMLUtils.loadXML(xmlFilePath);
	}

	public EmailParser(File file) throws IOException {
		document = WSXMLUtils.loadXML(file);
	}

	/**
	 * Constructor
	 * @param xmlFilePath Path of the XML file to load
	 * @param messageType The type of the message to load
	 */
	public EmailParser(String xmlFilePath, String messageType) throws IOException {
		this(xmlFilePath);
		this.loadMessageType(messageType);
	}

	/**
	 * Loads the message type so that we have the email body/subject etc.
	 * Has to be called explicitly
	 * @param messageType The type of the message to load
	 */
	public void loadMessageType(String messageType) throws IOException{
		// A later call replaces the selected message, so one parser can serve several message
		// types in turn.
		message = this.getMessageByType(messageType);
	}

	/**
	 * Get the subject
	 */
	public String getSubject(){
		validate();
		// Only the first subject element of the message is read.
		return WSXMLUtils.getTagAsText(message.getElementsByTagName("subject").item(0));
	}

	/**
	 * Returns the email body in the given format
	 */
	public String getBody(String format){
		validate();
		// Picks the body element whose format attribute equals the given value.
		return WSXMLUtils.getTagAsText(WSXMLUtils.getNodeByTagName(message, "body", "format", format));
	}

	/**
	 * Returns the from user
	 */
	public String getFromUser(){
		validate();
		// DOM getAttribute returns an empty string rather than null when the attribute is absent.
		// The same holds for to and cc.
		return message.getAttribute("from_user");
	}

	/**
	 * Returns the to user or the to e-mail address as specified
	 */
	public String getTo(){
		validate();
		return message.getAttribute("to");
	}

	/**
	 * Get the cc email addresses
	 */
	public String getCC(){
		validate();
		// Returns the raw attribute text, so callers must split multiple addresses themselves.
		return message.getAttribute("cc");
	}

	/**
	 * Returns the message element of the given type
	 */
	private Element getMessageByType(String messageType){
		return (Element) WSXMLUtils.getNodeByTagName(document.getDocumentElement(),"message", "type" , messageType);
	}

	/**
	 * Checks that message field was initialized
	 */
	private void validate(){
		if(message==null)
			throw new WSRuntimeException("Invalid message type, or message not initialized!");
	}

	/**
	 * Get the attachment attributes if any should be attached
	 */
	public String[] getAttachmentAttributes(){
		validate();
		// The attach text is a comma-separated list that csvToArray splits into one entry per
		// attachment.
		return CollectionUtils.csvToArray(WSXMLUtils.getTagAsText(message.getElementsByTagName("attach").item(0)));
	}

	/**
	 * Returns the text of the notify_all_projects tag
	 */
	public String getType(){
		validate();
		return WSXMLUtils.getTagAsText(message.getElementsByTagName("notify_all_projects").item(0));
	}

	public String getHeader(String type){
		validate();
		return WSXMLUtils.getTagAsText(message.getElementsByTagName("header").item(0));
	}

	public String getFooter(String type){
		validate();
		return WSXMLUtils.getTagAsText(message.getElementsByTagName("footer").item(0));
	}
}
