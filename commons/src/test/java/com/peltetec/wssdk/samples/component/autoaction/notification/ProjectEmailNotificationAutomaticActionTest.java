/*
 * Runs ProjectEmailNotificationAutomaticAction as admin against project 101 of the example data
 * and checks the notification the store records. send turns flat name/value pairs into the
 * action's parameter map and passes either the project's tasks or an empty array. The tests check
 * the default subject and body, placeholder replacement where unknown placeholders stay literal,
 * and attachment of a file attribute's files. They also check that each error path returns a
 * message and records nothing.
 */
package com.peltetec.wssdk.samples.component.autoaction.notification;

import com.peltetec.wssdk.attribute.WSFileAttributeValue;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.workflow.WSTask;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** J9 as the host runs it on project 101 (group "Sample Group", created by admin, fr-FR). */
public class ProjectEmailNotificationAutomaticActionTest {
    /**
     * Reloads the store so notifications from earlier tests are not counted.
     */
    @Before
    public void setUp() { TestHost.fresh(); }

    /**
     * params are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
     * name. Passing withTasks false sends an empty task array to reach the no-tasks error.
     */
    private static WSActionResult send(boolean withTasks, String... params) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
        // asAdmin returns the lambda's value, which is how the action's result gets back to the
        // test.
        return TestHost.asAdmin(ctx -> new ProjectEmailNotificationAutomaticAction().execute(ctx, map,
                withTasks ? ctx.getWorkflowManager().getProject(101).getTasks() : new WSTask[0]));
    }

    @Test
    public void j9_sendsOneMailToCreatorWithDefaults() {
        // The recipient is a placeholder resolved from the project's creator, admin, whose address
        // in the example data is admin@localhost.
        WSActionResult r = send(true, "EMAIL_RECIPIENT", "${project.creator.email}");
        assertEquals("Done", r.getValue());
        assertEquals("E-mail sent to: 'admin@localhost'", r.getMessage());
        assertEquals(1, Store.get().notifications.size());
        Store.Notification n = Store.get().notifications.get(0);
        assertEquals("admin@localhost", n.to);
        // Only the subject's ending is fixed here: the group name followed by the locale's display
        // name in parentheses.
        assertTrue(n.subject, n.subject.endsWith(" project 'Sample Group (French (France))' is now complete."));
        // The submission time is matched by its shape, four-digit year through minutes, rather
        // than by a fixed value.
        assertTrue(n.body, n.body.matches(".* project 'Sample Group \\(French \\(France\\)\\)' that was submitted "
                + "by admin on \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d is now complete\\."));
        assertEquals(0, n.attachments.length);
    }

    @Test
    public void j9_placeholdersReplacedUnknownOnesKept() {
        // In the expected body, ${project.duedate} resolves to nothing (the empty field between
        // two bars), while ${project.attribute.nope} and ${project.other} are kept exactly as
        // written.
        send(true, "EMAIL_RECIPIENT", "translator@localhost", "EMAIL_SUBJECT", "${project.attribute.designer} #${project.number}",
                "EMAIL_BODY", "${project.sourcelocale}>${project.locale}|${project.client.name}|${project.workgroup}|"
                        + "${project.projecttype.name}|${project.creator.fullname}|${project.duedate}|${project.attribute.nope}|${project.other}");
        Store.Notification n = Store.get().notifications.get(0);
        assertEquals("Dana Designer #101", n.subject);
        assertEquals("English (United States)>French (France)|Example Client|Default|Translation|Ada Admin||"
                + "${project.attribute.nope}|${project.other}", n.body);
    }

    @Test
    public void j9_attachesFilesOfProjectAttribute() throws Exception {
        File order = File.createTempFile("order", ".txt");
        TestHost.asAdmin(ctx -> {
            ((WSFileAttributeValue) ctx.getWorkflowManager().getProject(101).getAttributeValue("work_order")).setValues(new File[]{order});
            return null;
        });
        assertEquals("Done", send(true, "EMAIL_RECIPIENT", "a@b.org", "PROJECT_FILE_ATTACHMENT_ATTRIBUTE_NAME", "work_order").getValue());
        File[] sent = Store.get().notifications.get(0).attachments;
        assertEquals(1, sent.length);
        // The sent file's name ends with an underscore and the original name, so only that suffix
        // is compared.
        assertTrue(sent[0].getName().endsWith("_" + order.getName()));
    }

    @Test
    public void j9_errorsSendNothing() {
        assertEquals("Missing parameter: Send To", send(true, "EMAIL_RECIPIENT", "").getMessage());
        assertEquals("There are no tasks in the project", send(false, "EMAIL_RECIPIENT", "a@b.org").getMessage());
        assertEquals("Specified attribute (designer) is not an attachment attribute.",
                send(true, "EMAIL_RECIPIENT", "a@b.org", "PROJECT_FILE_ATTACHMENT_ATTRIBUTE_NAME", "designer").getMessage());
        assertEquals("Specified attribute (nope) does not exist for the project.",
                send(true, "EMAIL_RECIPIENT", "a@b.org", "PROJECT_FILE_ATTACHMENT_ATTRIBUTE_NAME", "nope").getMessage());
        // None of the four failing sends above may record a notification.
        assertTrue(Store.get().notifications.isEmpty());
    }
}
