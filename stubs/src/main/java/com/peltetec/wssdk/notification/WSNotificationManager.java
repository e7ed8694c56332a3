// Stand-in for the host SDK's WSNotificationManager: notifications are recorded in the store and printed (see README: stubs/).
package com.peltetec.wssdk.notification;

import host.Store;

import java.io.File;

public class WSNotificationManager {
    public void sendNotification(String to, String subject, String body) { sendNotification(to, subject, body, new File[0]); }

    public void sendNotification(String to, String subject, String body, File[] attachments) {
        Store.get().recordNotification(to, subject, body, attachments);
    }

    public String getFromAddress() { return Store.get().fromAddress; }

    public String getSmtpServer() { return Store.get().smtpServer; }
}
