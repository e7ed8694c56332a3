package com.peltetec.ws.integration.profserv.commons.wssdk.email;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.user.WSUser;

import java.util.Arrays;

import org.apache.log4j.Category;

public class EmailHelper {

	private static Category log = Category.getInstance(EmailHelper.class.getName());

	/**
	 * Sends e-mail over the WSJWS mailing system. Validates the message content
	 * and the receiver addresses before sending.
	 * @param context The WorldServer context
	 * @param msg The email message to send
	 */
	public static void sendEmail(WSContext context, EmailMessage msg){
		// Get the sender
		WSUser fromUser = msg.getFrom();

		// Collect the receiver and the cc addresses
		String[] cc = (msg.getCC() != null) ? msg.getCC() : new String[0];
		// toEmail holds the main receiver at index 0 followed by every cc address, so it always
		// has at least one slot. For example, two cc addresses give an array of three. A null cc
		// array counts as no cc.
		String[] toEmail = new String[cc.length+1];
		toEmail[0] = msg.getTo();

		System.arraycopy(cc, 0, toEmail, 1, cc.length);

		if(null!=msg)
		{
			// Validate the message content
			if((msg.getSubject()==null) || (msg.getBody()==null && fromUser != null && validateEmailAddress(fromUser)))
				throw new WSRuntimeException("Invalid email content processed : \n" +
						" fromUser=" + ((fromUser != null) ? fromUser.getEmail() : "No user!") + "\n" +
						" subject=" + msg.getSubject() + "\n" +
						" body="+msg.getBody());

			// send the emails
			for(int x=0; x<toEmail.length; x++)
			{
				// Null or empty entries are skipped without error, so a message with no "to" still
				// goes to its cc addresses.
				if(toEmail[x] != null && !"".equals(toEmail[x]))
				{
					// if the address is invalid, throw an exception
					if(!validateEmailAddress(toEmail[x]))
						throw new WSRuntimeException("Invalid e-mail address: "+toEmail[x]);

					log.debug("getSubject="+msg.getSubject());
					log.debug("getBody="+msg.getBody());

					// The attachment overload is used only for a non-null, non-empty array.
					if(null!=msg.getAttachments()&&msg.getAttachments().length>0)
						context.getNotificationManager().sendNotification(toEmail[x], msg.getSubject(), msg.getBody(), msg.getAttachments()); //send attachments if any
					else
						context.getNotificationManager().sendNotification(toEmail[x], msg.getSubject(), msg.getBody());
				}
			}
		}
		else
			throw new WSRuntimeException("Email message not defined!");
	}

	/**
	 * Returns whether the email address exists for the specified user or not.
	 * Checks only for the email id format, does not guarantee that the address
	 * actually exists.
	 * @param user The user whose email address is to be validated
	 * @return Whether the email address for the specified user is valid or not.
	 */
	public static boolean validateEmailAddress(WSUser user){
		return validateEmailAddress(user.getEmail());
	}

	/**
	 * Checks only for the email id format, does not guarantee that the address
	 * actually exists.
	 * @param emailAddress The email address to check
	 * @return Whether the email address is valid or not.
	 */
	public static boolean validateEmailAddress(String emailAddress) {
        if(emailAddress==null || emailAddress.trim().equals(""))
            return false;
        else if(emailAddress.indexOf("@") < 0) {
            log.debug("No @ symbol in the email address itself");
            return false;
        }
        else {
            String username = emailAddress.substring(0,emailAddress.indexOf("@"));
            log.debug("Email Username : " + username);
            String address = emailAddress.substring(emailAddress.indexOf("@") + 1, emailAddress.length());
            log.debug("Email Domain : "+ address);
            if(!isValidString(username)) return false;
            // The domain must contain at least one period.
            if(address.indexOf(".") < 0) {
                log.debug("No periods in the domain name for the email address.");
                return false;
            }
            if(!isValidString(address)) return false;
        }
        return true;
    }

    private static char[] invalidChars = new char[] {'$', '`','~','!','@','#',
                                                     '$','%','^','&','*','*',
                                                     '(',')','+','=','{','}','[',']','|','\\',':',';','"','\'','<','>',',','/','?'};

    // binary search needs a sorted array
    static {
        Arrays.sort(invalidChars);
    }

    /**
     * Returns true if valid chars for the string
     */
    private static boolean isValidString(String s) {
        // An empty string has no characters to reject, so it counts as valid.
        for(int i = 0; i < s.length(); ++i){
            char c = s.charAt(i);
            if(!isValidChar(c)){
                log.debug(c + " is in invalid character in the address.");
                return false;
            }
        }
        return true;
    }

    /**
     * returns true if the char not contained in this email invalid list.
     */
    private static boolean isValidChar(char c){
        // binarySearch returns a negative value only when the character is absent from the sorted
        // table.
        int pos = Arrays.binarySearch(invalidChars, c);
        return pos < 0;
    }
}
