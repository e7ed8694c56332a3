/*
 * Checks the WSHumanActionUtils helpers that test task selection and steps, complete a workflow
 * step, build the transition table and close a dialog. Each test starts from a fresh store and
 * runs as admin. The complete helper moves tasks through completeWorkflowStep. The closed helper
 * renders a dialog after closeDialog and returns the text of the response.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.ws.integration.profserv.commons.sample.servlet.BulkCompleteSample;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTask;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletResponse;
import java.util.Map;

import static org.junit.Assert.*;

/** J61-J64 WSHumanActionUtils on the sample tasks 1101 and 1102 (group 100, same source file, step Translate). */
public class WSHumanActionUtilsTest {
    @Before
    public void fresh() { TestHost.fresh(); }

    private static WSTask task(WSContext ctx, int id) { return ctx.getWorkflowManager().getTask(id); }

    /**
     * The transition list comes from the first task's current step, so every task passed must be
     * on that step. The comment is an empty string.
     */
    private static void complete(WSContext ctx, String transition, WSTask... tasks) {
        WSHumanActionUtils.completeWorkflowStep(ctx, tasks, transition, "",
                tasks[0].getCurrentTaskStep().getWorkflowStep().getTransitions());
    }

    @Test
    public void j61_selectionAndSameStepChecks() {
        TestHost.asAdmin(ctx -> {
            WSTask t1101 = task(ctx, 1101), t1102 = task(ctx, 1102);
            // Creates a project in the same group for locale 3 with two source nodes, those of
            // tasks 1101 and 2101, using task 1101's workflow, and takes the first project the
            // call returns.
            WSProject two = t1101.getProject().getProjectGroup().createProjects(new com.peltetec.wssdk.user.WSLocale[]{
                    ctx.getUserManager().getLocale(3)}, new com.peltetec.wssdk.ais.WSNode[]{t1101.getSourceAisNode(),
                    ctx.getWorkflowManager().getTask(2101).getSourceAisNode()}, t1101.getWorkflow())[0];
            WSTask[] both = two.getActiveTasks();
            // checkAllTasksSelected is false when given only one of the project's active tasks and
            // true when given all of them.
            assertFalse(WSHumanActionUtils.checkAllTasksSelected(new WSTask[]{both[0]}));
            assertTrue(WSHumanActionUtils.checkAllTasksSelected(both));
            assertTrue(WSHumanActionUtils.checkTasksStep(new WSTask[]{t1101, t1102}));
            assertTrue(WSHumanActionUtils.checkIfAllTasksOfProjectGroupWithTheSameSourceNodeAreOnTheSameStep(ctx, t1102));

            // After task 1101 moves on, 1102 is alone on the old step, so both step checks now
            // fail.
            complete(ctx, "Complete", t1101);
            assertFalse(WSHumanActionUtils.checkTasksStep(new WSTask[]{t1101, t1102}));
            assertFalse(WSHumanActionUtils.checkIfAllTasksOfProjectGroupWithTheSameSourceNodeAreOnTheSameStep(ctx, t1102));
            return null;
        });
    }

    @Test
    public void j62_unknownTransitionThrowsBeforeAnyTaskMoves() {
        TestHost.asAdmin(ctx -> {
            try {
                // "Approve" is not among the step's transitions. The call throws, and the next
                // assertion shows that task 1101 is still on Translate.
                complete(ctx, "Approve", task(ctx, 1101), task(ctx, 1102));
                fail();
            } catch (WSRuntimeException e) {
                assertEquals("Invalid Completion Transition was selected.", e.getMessage());
            }
            assertEquals("Translate", task(ctx, 1101).getCurrentTaskStep().getWorkflowStep().getName());
            // Cancel ends both tasks, so neither has a current step.
            complete(ctx, "Cancel", task(ctx, 1101), task(ctx, 1102));
            assertNull(task(ctx, 1101).getCurrentTaskStep());
            assertNull(task(ctx, 1102).getCurrentTaskStep());
            return null;
        });
    }

    @Test
    public void j63_transitionRadiosKeepThePostedChoiceAndCommentsFollow() throws Exception {
        HttpServletResponse response = TestHost.response();
        TestHost.asAdmin(ctx -> {
            // With nothing posted, the first transition is checked. (?s) lets .* run across line
            // breaks.
            String first = WSHumanActionUtils.getTransitionsTable(ctx, TestHost.request(), response, new String[]{"Complete"}).toString();
            assertTrue(first.matches("(?s).*name=\"nextStep\"  checked [^>]*value=\"Complete\" >.*"));
            assertTrue(first.contains("Comments: ") && first.contains("<textarea wrap=soft name=\"comments\""));
            // A posted nextStep of Cancel is checked instead, and Complete loses its checked
            // attribute.
            String again = WSHumanActionUtils.getTransitionsTable(ctx, TestHost.request("nextStep", "Cancel"), response,
                    new String[]{"Complete", "Cancel"}).toString();
            assertTrue(again.matches("(?s).*name=\"nextStep\"  checked [^>]*value=\"Cancel\" >.*"));
            assertFalse(again.matches("(?s).*checked [^>]*value=\"Complete\".*"));
            // The bulk sample's table replaces the comments textarea with a hidden field holding
            // fixed text.
            String bulk = BulkCompleteSample.getTransitionsTable(ctx, TestHost.request(), response, new String[]{"Complete"}).toString();
            assertTrue(bulk.contains("name=\"comments\"  type=\"hidden\"  value=\"Bulk Completion\""));
            // a labelled transition posts its name, the key, and shows its label
            Map<String, String> labelled = Map.of("Complete", "Send to review");
            for (Object table : new Object[]{WSHumanActionUtils.getTransitionsTable(ctx, TestHost.request(), response, labelled),
                    BulkCompleteSample.getTransitionsTable(ctx, TestHost.request(), response, labelled)})
                assertTrue(table.toString(), table.toString().matches("(?s).*value=\"Complete\" ><label[^>]*><nobr>Send to review<.*"));
            return null;
        });
    }

    /**
     * mode picks the closing script. printHtml writes the dialog into the response, whose text is
     * read back, and any exception is rethrown unchecked.
     */
    private static String closed(WSContext ctx, int mode) {
        try {
            HttpServletResponse response = TestHost.response();
            WSSDKDialog dialog = new WSSDKDialog(ctx, TestHost.request(), response, "test");
            WSHumanActionUtils.closeDialog(dialog, mode);
            dialog.printHtml(response.getWriter());
            return TestHost.text(response);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void j64_closeScriptsPerRefreshType() {
        TestHost.asAdmin(ctx -> {
            String refresh = closed(ctx, WSHumanActionUtils.REFRESH);
            // REFRESH reloads the opener, closes the window and writes no form.
            assertTrue(refresh.contains("opener.document.location=opener.document.location;\nself.close();"));
            assertFalse(refresh.contains("<form"));
            // The unknown mode -1 gives the same page as REFRESH once the session tokens, which
            // differ between dialogs, are stripped.
            assertEquals(refresh.replaceAll("token=\\w+", ""), closed(ctx, -1).replaceAll("token=\\w+", ""));
            // RESUBMIT submits the opener's first form and then closes the window.
            assertTrue(closed(ctx, WSHumanActionUtils.RESUBMIT).contains("window.opener.document.forms[0].submit();\nself.close();"));
            // RESUBMIT_DONT_CLOSE writes a form into the page.
            assertTrue(closed(ctx, WSHumanActionUtils.RESUBMIT_DONT_CLOSE).contains("<form"));
            return null;
        });
    }
}
