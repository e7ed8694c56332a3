/*
 * Tests email automatic actions of three kinds: per-task project notification, project-group
 * notification, and multiple-project notification. The fresh host records each send in
 * Store.notifications instead of delivering it. Each test names a message type and a template file
 * under /Customization. That file is either the shipped emailMessage.xml or one written by
 * template(). Subclasses supply values in defineVariables. The tests check variable substitution,
 * project-attribute placeholders, text-only variables, attachments from file attributes, one
 * message per project versus one combined message, and rejection of a missing configFile. Helpers
 * run each action as admin, either on task 1101 or on group 100's projects.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.email;

import com.peltetec.ws.integration.profserv.commons.wssdk.email.EmailMessage;
import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSFileAttributeValue;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.component.autoaction.WSTaskAutomaticAction;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectGroup;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * J7 (both copies), J89-J92 and the project/group parameter bases (J88), with the template
 * /Customization/emailMessage.xml (to user@example.org, cc copy@example.org) or one the test writes beside it.
 */
public class EmailNotificationActionsTest {
    /**
     * Resetting also empties the notification list, so every test counts only its own messages.
     */
    @Before
    public void setUp() { TestHost.fresh(); }

    /**
     * These are the two parameters the actions read. A null configFile is allowed so the
     * missing-parameter case can be built.
     */
    private static Map<String, String> params(String messageType, String configFile) {
        Map<String, String> map = new HashMap<>();
        map.put("messageType", messageType);
        map.put("configFile", configFile);
        return map;
    }

    /**
     * The message is wrapped in a messages root and written to the store's customization folder.
     * It replaces any file of that name, and callers then name the file in configFile.
     */
    private static void template(String file, String message) throws Exception {
        Files.writeString(Store.get().aisFile("/Customization/" + file).toPath(), "<messages>" + message + "</messages>");
    }

    /**
     * Task 1101 belongs to project 101, the French project of group 100.
     */
    private static WSActionResult runOnTask(WSTaskAutomaticAction action, Map<String, String> params) {
        return TestHost.asAdmin(ctx -> action.execute(ctx, params, ctx.getWorkflowManager().getTask(1101)));
    }

    private static WSActionResult runOnGroup(ProjectGroupEmailNotification action, Map<String, String> params) {
        return TestHost.asAdmin(ctx -> {
            WSProjectGroup group = ctx.getWorkflowManager().getProjectGroup(100);
            // The projects come from group 100, and the first two tasks are taken straight from
            // the store list.
            return action.execute(ctx, params, group.getProjects(), Store.get().tasks.subList(0, 2).toArray(new WSAssetTask[0]));
        });
    }

    /** The smallest group action: each project's name and locale. */
    static class GroupMail extends ProjectGroupEmailNotification {
        /**
         * Only the first task's project feeds the variables. The per-project subjects in j90 show
         * the values change from one message to the next.
         */
        public void defineVariables(WSContext context, WSAssetTask[] tasks) {
            addVariable("%%PROJECT_NAME%%", tasks[0].getProject().getName());
            addVariable("%%LOCALE%%", tasks[0].getProject().getTargetLocale().getName());
            addTextOnlyVariable("%%TXT_VAR%", "text");
        }
        public String[] getReturns() { return new String[]{"Done"}; }
        public String getName() { return "Group mail"; }
        public String getDescription() { return "Group mail"; }
    }

    /** The smallest multiple-project action: it only defines variables and its result. */
    static class MultiMail extends MultipleProjectEmailNotification {
        public void defineVariables(WSContext context, WSAssetTask[] tasks) {
            addVariable("%%PROJECT_NAME%%", tasks[0].getProject().getName());
            addVariable("%%LOCALE%%", "fr");
            addTextOnlyVariable("%%TXT_VAR%", "text");
            // execute returns this result, as j92 reads "defined" back as the message.
            setActionResult(new WSActionResult("Done", "defined"));
        }
        public String[] getReturns() { return new String[]{"Done"}; }
        public String getName() { return "Multi mail"; }
        public String getDescription() { return "Multi mail"; }
    }

    @Test
    public void j7_sampleEmailNotificationMailsToAndCc() {
        // Two classes share this simple name in different packages, and each must produce the same
        // two messages.
        for (WSTaskAutomaticAction action : new WSTaskAutomaticAction[]{new SampleProjectEmailNotifcation(),
                new com.peltetec.ws.integration.profserv.commons.sample.autoaction.SampleProjectEmailNotifcation()}) {
            // The list is cleared per class so the second class's messages are counted from zero.
            Store.get().notifications.clear();
            assertEquals("Done", runOnTask(action, params("default", "emailMessage.xml")).getValue());
            List<Store.Notification> sent = Store.get().notifications;
            // The shipped template sends to one address and copies another, giving two records:
            // the to address first, then the cc.
            assertEquals(2, sent.size());
            assertEquals("user@example.org", sent.get(0).to);
            assertEquals("copy@example.org", sent.get(1).to);
            assertEquals("Project Sample Group test", sent.get(0).subject);
            assertEquals("Project Sample Group test (French (France) test) is done. TEXT ONLY", sent.get(1).body);
        }
    }

    @Test
    public void j89_projectAttributesFilledAndFileAttributesAttached() throws Exception {
        // The subject and body use project attributes designer and notes, and the attach element
        // names the work_order file attribute.
        template("files.xml", "<message type='files' to='user@example.org' from_user='admin'>"
                + "<subject>By ${project.attribute.designer}</subject>"
                + "<body format='text'>${project.attribute.designer}/${project.attribute.notes}</body>"
                + "<attach>work_order</attach></message>");
        File order = File.createTempFile("order", ".txt");
        TestHost.asAdmin(ctx -> {
            ((WSFileAttributeValue) ctx.getWorkflowManager().getProject(101).getAttributeValue("work_order")).setValues(new File[]{order});
            return null;
        });
        assertEquals("Done", runOnTask(new SampleProjectEmailNotifcation(), params("files", "files.xml")).getValue());
        Store.Notification n = Store.get().notifications.get(0);
        assertEquals("By Dana Designer", n.subject);
        // Project 101 has no notes value, so that placeholder renders as "<UNDEFINED>".
        assertEquals("Dana Designer/<UNDEFINED>", n.body);
        assertEquals(1, n.attachments.length);
        // The attachment name ends with "_" plus the original file name, so only that suffix is
        // checked.
        assertTrue(n.attachments[0].getName().endsWith("_" + order.getName()));
    }

    @Test
    public void j90_groupEmailSendsOneMessagePerProject() {
        assertEquals("Done", runOnGroup(new GroupMail(), params("default", "emailMessage.xml")).getValue());
        List<Store.Notification> sent = Store.get().notifications;
        // Two projects, each sent to and copied, give four records: indices 0 and 1 are French,
        // and 2 and 3 are German.
        assertEquals(4, sent.size());
        assertEquals("Project Sample Group (French (France))", sent.get(0).subject);
        // The locale appears twice, once from the project name and once from %%LOCALE%%, and the
        // text-only variable supplies "text".
        assertEquals("Projects:\nProject Sample Group (French (France)) (French (France)) is done. text\nEnd of list.", sent.get(0).body);
        assertEquals("Project Sample Group (German (Germany))", sent.get(2).subject);
    }

    @Test
    public void j90_groupEmailCombinesProjectsWhenNotifyAll() throws Exception {
        template("all.xml", "<message type='all' to='user@example.org' from_user='admin'>"
                + "<subject>Group</subject><body format='text'>%%LOCALE%%</body>"
                + "<notify_all_projects>Yes</notify_all_projects><header>Head</header><footer>Foot</footer></message>");
        assertEquals("Done", runOnGroup(new GroupMail(), params("all", "all.xml")).getValue());
        assertEquals(1, Store.get().notifications.size());
        // The header, one body line per project in group order, and the footer are joined with
        // newlines.
        assertEquals("Head\nFrench (France)\nGerman (Germany)\nFoot", Store.get().notifications.get(0).body);
    }

    @Test
    public void j92_multipleProjectEmailOnlyDefinesVariablesAndPreparesOnRequest() {
        MultiMail action = new MultiMail();
        WSActionResult r = TestHost.asAdmin(ctx -> action.execute(ctx, params("default", "emailMessage.xml"),
                ctx.getWorkflowManager().getProject(101).getTasks()));
        assertEquals("defined", r.getMessage());
        // For this base class execute sends nothing. It runs defineVariables and returns the
        // result that was set there.
        assertTrue(Store.get().notifications.isEmpty());
        EmailMessage m = TestHost.asAdmin(ctx -> {
            try {
                // prepareEmail builds a message without sending it. Its exceptions are wrapped so
                // the callback can rethrow them.
                return action.prepareEmail(ctx, ctx.getWorkflowManager().getProject(101), "default");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("user@example.org", m.getTo());
        assertArrayEquals(new String[]{"copy@example.org"}, m.getCC());
        assertEquals("admin", m.getFrom().getUserName());
        // %%LOCALE%% is the fixed "fr" that MultiMail defines, not the locale's name.
        assertEquals("Project Sample Group (French (France)) (fr) is done. text", m.getBody());
    }

    /** Text-only variables apply even where a subclass defines no shared variable. */
    @Test
    public void mend17_18_textOnlyVariablesApplyWithoutSharedVariables() throws Exception {
        template("only.xml", "<message type='only' to='user@example.org' from_user='admin'><subject>S</subject>"
                + "<body format='text'>%%TXT_VAR%</body><header>H</header><footer>F</footer></message>");
        Map<String, String> only = params("only", "only.xml");
        // This subclass defines no shared variable, only the text-only one.
        ProjectEmailNotification single = new ProjectEmailNotification() {
            public void defineVariables(WSContext context, WSAssetTask[] tasks) {
                addTextOnlyVariable("%%TXT_VAR%", "text");
                setActionResult(new WSActionResult("Done", "Done"));
            }
            public String[] getReturns() { return new String[]{"Done"}; }
            public String getName() { return "Text mail"; }
            public String getDescription() { return "Text mail"; }
        };
        TestHost.asAdmin(ctx -> single.execute(ctx, only, ctx.getWorkflowManager().getProject(101).getTasks()));
        // The single-project message body is just the substituted text-only value.
        assertEquals("text", Store.get().notifications.get(0).body);
        ProjectGroupEmailNotification group = new ProjectGroupEmailNotification() {
            public void defineVariables(WSContext context, WSAssetTask[] tasks) { addTextOnlyVariable("%%TXT_VAR%", "text"); }
            public String[] getReturns() { return new String[]{"Done"}; }
            public String getName() { return "Text mail"; }
            public String getDescription() { return "Text mail"; }
        };
        runOnGroup(group, only);
        // The group message is the second record, and its body is the template's header, the value
        // and the footer.
        assertEquals("H\ntext\nF", Store.get().notifications.get(1).body);
        MultipleProjectEmailNotification multi = new MultipleProjectEmailNotification() {
            public void defineVariables(WSContext context, WSAssetTask[] tasks) { addTextOnlyVariable("%%TXT_VAR%", "text"); }
            public String[] getReturns() { return new String[]{"Done"}; }
            public String getName() { return "Text mail"; }
            public String getDescription() { return "Text mail"; }
        };
        EmailMessage m = TestHost.asAdmin(ctx -> {
            try {
                // execute runs first on this same instance, and prepareEmail is called after it.
                multi.execute(ctx, only, ctx.getWorkflowManager().getProject(101).getTasks());
                return multi.prepareEmail(ctx, ctx.getWorkflowManager().getProject(101), "only");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("text", m.getBody());
    }

    @Test
    public void j88_projectAndGroupActionsRejectMissingParameter() {
        Map<String, String> noConfig = params("default", null);
        for (Runnable r : new Runnable[]{
                () -> runOnTask(new SampleProjectEmailNotifcation(), noConfig),
                () -> runOnGroup(new GroupMail(), noConfig),
                () -> TestHost.asAdmin(ctx -> new MultiMail().execute(ctx, noConfig, ctx.getWorkflowManager().getProject(101).getTasks()))}) {
            try {
                r.run();
                fail("missing configFile");
            } catch (WSInvalidParameterException e) {
                assertEquals("Missing configFile attribute.", e.getMessage());
            }
        }
        // None of the three actions sent anything before rejecting the parameters.
        assertTrue(Store.get().notifications.isEmpty());
    }
}
