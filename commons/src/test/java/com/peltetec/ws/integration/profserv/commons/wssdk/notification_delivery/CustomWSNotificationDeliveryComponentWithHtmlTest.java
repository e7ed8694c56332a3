/*
 * Drives CustomWSNotificationDeliveryComponentWithHtml against SmtpListener, which answers SMTP on
 * this machine and records the lines of each session. The deliver helper builds a message for
 * internal user 1000, plus any external addresses and attachments, and runs sendNotification as
 * admin. It turns a thrown exception into its message, so a test asserts null for success or the
 * exact error text. Each test opens its own listener in try-with-resources, so sessions counts
 * only that test's connections. Before each test a fresh store is taken from TestHost, whose
 * settings some tests then change.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.notification_delivery;

import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.wssdk.component.notification.WSNotificationDeliveryMessage;
import com.peltetec.wssdk.user.WSUser;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.stream.Stream;

import static org.junit.Assert.*;

/** J28: the notification delivery component speaks SMTP to the host's SMTP server (port 25), one session per recipient. */
public class CustomWSNotificationDeliveryComponentWithHtmlTest {
    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    /** Delivers the message as the host would; returns the exception's message, or null when it went out. */
    private String deliver(WSUser sender, String[] external, File... attachments) {
        // User 1000 is always the internal recipient. The tests expect its session to go to
        // translator@localhost and to come first, before any external address.
        WSNotificationDeliveryMessage message = new WSNotificationDeliveryMessage(sender, new WSUser[]{store.user(1000)},
                external, "Kit ready", "The kit is ready.", attachments);
        // asAdmin hands back whatever the lambda returns: null after a send, or the caught
        // exception's message.
        return TestHost.asAdmin(ctx -> {
            try {
                new CustomWSNotificationDeliveryComponentWithHtml().sendNotification(ctx, message);
                return null;
            } catch (Exception e) {
                return e.getMessage();
            }
        });
    }

    @Test
    public void j28_sendNotificationSendsOneSmtpSessionPerRecipientWithAttachment() throws Exception {
        File attachment = File.createTempFile("kit", ".txt");
        Files.writeString(attachment.toPath(), "kit contents");
        try (SmtpListener smtp = new SmtpListener()) {
            assertNull(deliver(store.user(1), new String[]{"client@example.org"}, attachment));
            // One internal recipient and one external address give two sessions, one per
            // recipient, with the external one second.
            assertEquals(2, smtp.sessions.size());
            String first = smtp.sessions.get(0).toString(), second = smtp.sessions.get(1).toString();
            // the recipient lines are blank in the source on purpose: the address goes as it is
            assertTrue(first, first.startsWith("HELO 127.0.0.1\nMAIL FROM: admin@localhost\ntranslator@localhost\nDATA\n"));
            // In the second session the external address appears both as the recipient line and
            // again as the first line after DATA, followed by the From header. With sender user 1
            // the expected sender is admin@localhost.
            assertTrue(second, second.contains("\nclient@example.org\nDATA\nclient@example.org\nFrom: admin@localhost\n"));
            // The body goes out as multipart/mixed with the fixed boundary DataSeparatorString.
            assertTrue(first.contains("Subject: Kit ready\nContent-Type: multipart/mixed; boundary=\"DataSeparatorString\""));
            assertTrue(first.contains("\nThe kit is ready.\n"));
            // The attachment travels Base64-encoded, so the check encodes the same text to look
            // for it.
            assertTrue(first.contains(Base64.getEncoder().encodeToString("kit contents".getBytes())));
            // The message must close with the final boundary, a blank line and the lone dot that
            // ends SMTP DATA.
            assertTrue(first.endsWith("--DataSeparatorString--\n\n.\n"));
        }
    }

    @Test
    public void mend9_systemSenderGetsTheHostFromAddress() throws Exception {
        try (SmtpListener smtp = new SmtpListener()) {
            // A sender built with id 0 and login "system" is expected to send as host@localhost,
            // the store's from address that a later test blanks.
            assertNull(deliver(new WSUserImp(0, "system", "", "System", "", null), null));
            assertTrue(smtp.sessions.get(0).toString().contains("MAIL FROM: host@localhost\n"));
        }
    }

    @Test
    public void mend57_errorReplyFailsTheAttemptAndItIsMadeAgain() throws Exception {
        try (SmtpListener smtp = new SmtpListener()) {
            // With rejectSessions at 1 the listener answers the first MAIL FROM with 550. The
            // component must then try again in a new session, and deliver still returns null.
            smtp.rejectSessions = 1;
            assertNull(deliver(store.user(1), null));
            assertEquals(2, smtp.sessions.size());
            // The rejected attempt stops before DATA; only the second session carries the message.
            assertFalse(smtp.sessions.get(0).toString().contains("DATA"));
            assertTrue(smtp.sessions.get(1).toString().contains("\nDATA\n"));
        }
    }

    @Test
    public void mend54_attachmentFileIsClosedAfterSending() throws Exception {
        File attachment = File.createTempFile("kit", ".txt");
        try (SmtpListener smtp = new SmtpListener()) {
            assertNull(deliver(store.user(1), null, attachment));
        }
        // This is checked after the listener has closed. A handle the component kept on the
        // attachment would still show among this process's descriptors.
        assertFalse(isOpen(attachment));
    }

    /** Whether this process holds a handle on the file (Linux). */
    static boolean isOpen(File file) throws Exception {
        // Each entry in /proc/self/fd is a symbolic link to what that descriptor holds open, so
        // this check only works on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    // toRealPath resolves links in the temp file's own path, so it can equal the
                    // descriptor's link target.
                    return Files.readSymbolicLink(fd).equals(file.toPath().toRealPath());
                } catch (Exception e) {
                    // A descriptor that vanishes while the list is read makes readSymbolicLink
                    // throw; such an entry counts as no match.
                    return false;
                }
            });
        }
    }

    @Test
    public void j28_missingSettingsAndAttachmentsFail() throws Exception {
        File missing = new File(store.temporaryDirectory(), "gone.txt");
        try (SmtpListener smtp = new SmtpListener()) {
            // the message still goes out, but the delivery reports the missing file
            assertTrue(deliver(store.user(1), null, missing).startsWith("Could not find all specified attachments:Missing Attachment: " + missing.getAbsolutePath()));
            // The message still goes out once, with the missing file's absolute path following the
            // fixed error prefix.
            assertEquals(1, smtp.sessions.size());
        }
        // With the from address blanked, delivery for the system sender must fail with this exact
        // message.
        store.fromAddress = "";
        assertEquals("Unable to send e-mail! No from e-mail address specified",
                deliver(new WSUserImp(0, "system", "", "System", "", null), null));
        // A server setting that holds only a space must be reported as not configured.
        store.smtpServer = " ";
        assertEquals("Unable to send e-mail! The SMTP server is not configured.", deliver(store.user(1), null));
    }
}
