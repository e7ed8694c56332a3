/*
 * Delivers a notification as email by holding an SMTP conversation over a plain socket, one
 * message per address. sendNotification walks the WS user recipients and then the external
 * addresses, calling sendMessage for each. sendMessage checks the server and addresses, then makes
 * up to ten attempts: it opens port 25, drives the commands through send, writes headers, a
 * plain-text body and any base64 attachments, and ends with a lone ".". send keeps a per-attempt
 * transcript and turns 4xx or 5xx replies into IOException, which sendMessage treats like any
 * other failed attempt and retries.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.notification_delivery;

import com.peltetec.ws.integration.profserv.commons.wssdk.internal.Base64;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.notification.WSNotificationDeliveryComponent;
import com.peltetec.wssdk.component.notification.WSNotificationDeliveryException;
import com.peltetec.wssdk.component.notification.WSNotificationDeliveryMessage;
import com.peltetec.wssdk.notification.WSNotificationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;

public class CustomWSNotificationDeliveryComponentWithHtml extends WSNotificationDeliveryComponent {
  private static final Category log = Category.getInstance(CustomWSNotificationDeliveryComponentWithHtml.class);

  /**
   * Number of connection attempts per address; each failed attempt other than an unknown host is
   * followed by a pause of SEND_RETRY_INTERVAL milliseconds, 2000, so a fully failing address
   * takes about 20 seconds before the exception.
   */
  private static final int SEND_RETRIES = 10;
  private static final int SEND_RETRY_INTERVAL = 2000;
  private static final String NEW_LINE = "\r\n";
  /**
   * Separates the MIME parts when attachments exist; each part starts with "--" plus this value,
   * and the closing marker adds a trailing "--".
   */
  private static final String boundary = "DataSeparatorString";
  /**
   * Formats the Date header as short day name, day, short month name, four-digit year, 24-hour
   * time and time zone name.
   */
  private static final DateFormat emailDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss" + " z");
  public static final String ENCODING = "utf-8";

  /**
   * Addresses are sent in turn with no catch, so an exception for one address stops delivery to
   * every address after it, including all external ones if a WS user fails.
   */
  public void sendNotification(WSContext context, WSNotificationDeliveryMessage message)
      throws WSNotificationDeliveryException {

    //send to the WS users
    if (message.getRecipients() != null) {
      for (int i = 0; i < message.getRecipients().length; i++) {
        String toEmail = message.getRecipients()[i].getEmail();
        sendMessage(context, message, toEmail);
      }
    }

    //send to the external (non WS) email addresses
    if (message.getExternalRecipients() != null) {
      for (int i = 0; i < message.getExternalRecipients().length; i++) {
        String toEmail = message.getExternalRecipients()[i];
        sendMessage(context, message, toEmail);
      }
    }
  }

  /**
   * Throws WSNotificationDeliveryException when validation fails, when all ten attempts fail, on
   * an unknown host, or when some attachments were missing, in which case the mail has still been
   * sent.
   */
  public void sendMessage(WSContext context, WSNotificationDeliveryMessage message, String toEmail)
      throws WSNotificationDeliveryException {
    StringBuffer transcript = new StringBuffer();
    String subject = message.getSubject();
    File[] attachments = message.getFileAttachments();
    String errMsg = null;

    if (log.isDebugEnabled()) {
      log.debug("Sending e-mail to " + toEmail);
    }

    // The sender object of the message is changed in place, so once one address has run, later
    // addresses in the same sendNotification already see the manager's from address.
    if (message.getSender().getFullName().trim().equals("System")) {
      WSNotificationManager notificationManager = context.getNotificationManager();
      message.getSender().setEmail(notificationManager.getFromAddress());
      log.debug("Email set!");
    }
    String fromEmail = message.getSender().getEmail();

    //try to send every 2 seconds for up to 10 times
    String smtpServer = context.getNotificationManager().getSmtpServer();

    // These checks run before any connection and are not retried; a value made only of spaces
    // counts as missing, and the server is checked first, then the recipient, then the sender.
    if (smtpServer == null || smtpServer.trim().equals("")) {
      errMsg = "Unable to send e-mail! The SMTP server is not configured.";
      log.warn(errMsg);
      throw new WSNotificationDeliveryException(errMsg);
    } else if (toEmail == null || toEmail.trim().equals("")) {
      errMsg = "Unable to send e-mail! No e-mail address specified";
      log.warn(errMsg);
      throw new WSNotificationDeliveryException(errMsg);
    } else if (fromEmail == null || fromEmail.trim().equals("")) {
      errMsg = "Unable to send e-mail! No from e-mail address specified";
      log.warn(errMsg);
      throw new WSNotificationDeliveryException(errMsg);
    }

    // errMsg is cleared at the start of each pass, so after the loop it reflects only the last
    // attempt.
    for (int i = 0; i < SEND_RETRIES; i++) {
      errMsg = null;
      Socket s = null;
      try {
        // A fresh transcript per attempt means the logged transcript on failure shows just that
        // attempt's conversation.
        transcript = new StringBuffer();
        if (log.isDebugEnabled()) {
          log.debug("Connecting...");
        }
        s = new Socket(smtpServer, 25);
        if (log.isDebugEnabled()) {
          log.debug("Connected.");
        }
        // PrintWriter reports no write errors by throwing, so a broken connection shows up mainly
        // when send reads the next reply.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), ENCODING));
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));

        // Get the welcome message from the server
        send(in, out, null, transcript);
        // Each command waits for exactly one reply line before the next is written, so the
        // commands go out strictly in this order.
        send(in, out, "HELO " + smtpServer, transcript);
        send(in, out, "MAIL FROM: " + fromEmail, transcript);
        send(in, out, "" + toEmail, transcript);
        send(in, out, "DATA", transcript);
        out.print("" + toEmail.replace(';', ',') + NEW_LINE);
        out.print("From: " + fromEmail + NEW_LINE);
        out.print("Date: " + emailDateFormat.format(new Date()) + NEW_LINE);
        out.print("Subject: " + subject + NEW_LINE);

        // Without attachments the message is one text/plain body; with them it becomes
        // multipart/mixed, and the body is the first part after the opening boundary.
        boolean hasAttachments = (attachments != null && attachments.length > 0);
        if (hasAttachments) {
          out.print("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"" + NEW_LINE);
          out.print(NEW_LINE + "--" + boundary + NEW_LINE);
        }

        // Write the body of the message here
        out.print("Content-Type: text/plain; charset=\"" + ENCODING + "\"" + NEW_LINE + NEW_LINE);
        out.print(message.toString() + NEW_LINE);

        boolean allAttachmentsSent = true;
        String missingFilesMsg = "";

        if (hasAttachments) {
          for (int j = 0; j < attachments.length; j++) {
            //uses boundaries
            out.print(NEW_LINE + "--" + boundary + NEW_LINE);

            File attachment = attachments[j];

            // The File's string form is its path as given, so name and filename can carry
            // directory parts.
            out.print("Content-Type: application/unknown; name=" + attachment + NEW_LINE);
            out.print("Content-Disposition: attachment;" + "filename=\"" + attachment + "\"" + NEW_LINE);
            out.print("Content-Transfer-Encoding: base64" + NEW_LINE + NEW_LINE);

            // The whole file is read into one array sized by length(); a missing file skips only
            // the content, after its part headers are written, while any other IOException goes to
            // the outer catch and retries the whole message.
            try (FileInputStream fin = new FileInputStream(attachment)) {
              byte[] bytes = new byte[(int) attachment.length()];
              fin.read(bytes);
              byte[] encodeFile = Base64.encode(bytes);

              out.print(new String(encodeFile, ENCODING));
            } catch (FileNotFoundException e) {
              allAttachmentsSent = false;
              missingFilesMsg += "Missing Attachment: " + attachment.getAbsolutePath() + "\n";
            }
          }

          // Closing boundary, written even if some attachments were missing.
          out.print(NEW_LINE + NEW_LINE + "--" + boundary + "--" + NEW_LINE);

          if (!allAttachmentsSent) {
            errMsg = "Could not find all specified attachments:" + missingFilesMsg;
            log.error(errMsg);
          }
        }

        out.print(NEW_LINE);
        // The lone "." ends the DATA section; a 4xx or 5xx reply here makes the whole message be
        // sent again on the next attempt.
        send(in, out, ".", transcript);
        s.close();
        if (log.isDebugEnabled()) {
          log.debug("Email has been sent:\n" + transcript.toString());
        }
        break;
      } catch (UnknownHostException uhe) {
        errMsg = "Unable to send e-mail! Unknown SMTP host " + uhe;
        log.error(errMsg);
        // An unknown host ends the loop at once with no further attempts.
        break;
      } catch (IOException ioe) {
        errMsg = "Attempt to send e-mail failed! Trying again in " + SEND_RETRY_INTERVAL + " milliseconds.\n" +
            "Transcript: \n" + transcript + "\n" +
            "Error: \n" + ioe;
        log.warn(errMsg);

        try {
          Thread.sleep(SEND_RETRY_INTERVAL);
        } catch (InterruptedException ie) {
          // An interrupted pause is only logged, and the loop goes on to the next attempt.
          log.warn("Interrupted while waiting to retry sending e-mail. Exception: " + ie);
        }
      } finally {
        // Runs on every path, including after the close on success; closing an already closed
        // Socket has no effect.
        if (s != null) {
          try {
            s.close();
          } catch (IOException e) {
            // the attempt's outcome is already known
          }
        }
      }
    }

    if (errMsg != null) {
      throw new WSNotificationDeliveryException(errMsg);
    }
  }

  /**
   * A null command writes nothing and only reads a reply, which is how the server's greeting is
   * consumed; if the stream has ended, no line is recorded and no error is raised.
   */
  private static void send(BufferedReader in, PrintWriter out, String command, StringBuffer transcript)
      throws IOException {
    String line;
    transcript.append("SEND: " + command + "\n");
    if (command != null) {
      out.print(command + "\r\n");
      out.flush();
    }
    transcript.append("RECV: ");
    if ((line = in.readLine()) != null) {
      transcript.append(line).append("\n");
      // A 4xx or 5xx reply is a failed command, handled as any other failed attempt
      if (line.startsWith("4") || line.startsWith("5")) {
        throw new IOException("SMTP server replied: " + line);
      }
    }
  }

  public String getDescription() {
    return "Custom delivery component With Html support";
  }

  public String getVersion() {
    return "1.0";
  }
}
