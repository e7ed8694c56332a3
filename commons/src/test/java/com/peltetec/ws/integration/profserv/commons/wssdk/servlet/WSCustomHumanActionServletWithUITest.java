/*
 * Drives WSCustomHumanActionServletWithUI through Review, a subclass that writes the task id into
 * the dialog and rejects empty comments. Each test first renders the dialog for task 1101 with
 * FormPosts.act. It then posts the dialog's hidden fields back with chosen values. Outcomes are
 * read from the returned HTML and from the task's current workflow step, which starts at
 * Translate.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet;

import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static testsupport.FormPosts.act;
import static testsupport.FormPosts.hidden;

/** J96 WSCustomHumanActionServletWithUI, which nothing in the project extends, through a small subclass on task 1101. */
public class WSCustomHumanActionServletWithUITest {
    private static final int[] TASK = {1101};

    /** Shows the task id and wants a comment. */
    static class Review extends WSCustomHumanActionServletWithUI {
        public String getUIToken() { return "test"; }
        public String getName() { return "Review"; }
        public String getDescription() { return "Review"; }
        public String getVersion() { return "1"; }

        public boolean handleDefault(WSContext context, WSSDKDialog dialog, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
            dialog.add("Task #" + tasks[0].getId());
            return true;
        }

        protected List validateInput(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
            // Only an empty string fails validation; an absent comments parameter (null) passes.
            return "".equals(request.getParameter("comments")) ? Collections.singletonList("Say why") : Collections.EMPTY_LIST;
        }
    }

    @Before
    public void fresh() { TestHost.fresh(); }

    @Test
    public void j96_dialogThenOkCompletesTheStepAndCloses() {
        TestHost.asAdmin(ctx -> {
            Review servlet = new Review();
            String form = act(servlet, ctx, TASK);
            // The rendered dialog holds handleDefault's text, a nextStep chooser and an ok button.
            assertTrue(form.contains("Task #1101") && form.contains("name=\"nextStep\"") && form.contains("name=\"ok\""));
            String closed = act(servlet, ctx, TASK, hidden(form, "nextStep", "Complete", "comments", "fine", "submittedBy", "ok"));
            // A valid ok post completes the step, refreshes the opener and closes the window,
            // leaving the task at Review.
            assertTrue(closed.contains("refreshPage(") && closed.contains("self.close();"));
            assertEquals("Review", ctx.getWorkflowManager().getTask(1101).getCurrentTaskStep().getWorkflowStep().getName());
            return null;
        });
    }

    @Test
    public void j96_openerTokenWithQuoteStaysOneScriptString() {
        TestHost.asAdmin(ctx -> {
            Review servlet = new Review();
            String form = act(servlet, ctx, TASK);
            // The opener token is posted with a single quote inside it.
            String closed = act(servlet, ctx, TASK, hidden(form, "nextStep", "Complete", "comments", "fine", "submittedBy", "ok", "openertoken", "o'k"));
            // The quote comes back backslash-escaped inside the single-quoted refreshPage
            // argument, so the script string is not cut short.
            assertTrue(closed, closed.contains("refreshPage('o\\'k');"));
            return null;
        });
    }

    @Test
    public void j96_validationErrorComesBackOnTheFormAndStepStays() {
        TestHost.asAdmin(ctx -> {
            Review servlet = new Review();
            String form = act(servlet, ctx, TASK);
            String bounced = act(servlet, ctx, TASK, hidden(form, "nextStep", "Complete", "comments", "", "submittedBy", "ok"));
            // An invalid post answers with a page that resubmits itself, not with the form.
            assertTrue(bounced.contains("document.forms[0].submit();"));
            String again = act(servlet, ctx, TASK, hidden(bounced));
            // Replaying that page shows the validation message as a page_error above the redrawn
            // dialog.
            assertTrue(again.contains("<font class=page_error>Say why</font>") && again.contains("Task #1101"));
            // The failed post leaves the step at Translate.
            assertEquals("Translate", ctx.getWorkflowManager().getTask(1101).getCurrentTaskStep().getWorkflowStep().getName());
            return null;
        });
    }
}
