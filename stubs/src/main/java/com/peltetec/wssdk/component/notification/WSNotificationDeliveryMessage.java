// Stand-in for the host SDK's WSNotificationDeliveryMessage: one notification to deliver; toString() is its body (see README: stubs/).
package com.peltetec.wssdk.component.notification;

import com.peltetec.wssdk.user.WSUser;

import java.io.File;

public class WSNotificationDeliveryMessage {
    private final WSUser sender;
    private final WSUser[] recipients;
    private final String[] externalRecipients;
    private final String subject;
    private final String body;
    private final File[] fileAttachments;

    public WSNotificationDeliveryMessage(WSUser sender, WSUser[] recipients, String[] externalRecipients, String subject,
                                         String body, File[] fileAttachments) {
        this.sender = sender;
        this.recipients = recipients;
        this.externalRecipients = externalRecipients;
        this.subject = subject;
        this.body = body;
        this.fileAttachments = fileAttachments;
    }

    public WSUser getSender() { return sender; }
    public WSUser[] getRecipients() { return recipients; }
    public String[] getExternalRecipients() { return externalRecipients; }
    public String getSubject() { return subject; }
    public File[] getFileAttachments() { return fileAttachments; }
    public String toString() { return body; }
}
