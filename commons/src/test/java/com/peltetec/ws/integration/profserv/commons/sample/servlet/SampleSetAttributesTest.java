/*
 * Runs the sample attribute form servlet on task 1101 through FormPosts.act, with the same
 * three-post flow: open the form, post it filled in, then post the confirmation page's hidden
 * fields. Tests check that the due date, attributes, next step and comment are saved, that the
 * form shows the task's due date, that a missing required date keeps the step, and that a file
 * attribute's delete link removes only one file.
 */
package com.peltetec.ws.integration.profserv.commons.sample.servlet;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.wssdk.workflow.WSTask;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static testsupport.FormPosts.act;
import static testsupport.FormPosts.hidden;

/** J10 "Sample" task form (both copies hold the same code; the registered sample.servlet copy is run), J95 and J97 through it. */
public class SampleSetAttributesTest {
    /**
     * act takes an array of task ids.
     */
    private static final int[] TASK = {1101};

    @Before
    public void fresh() { TestHost.fresh(); }

    @Test
    public void j10_j95_formSavesDueDateAndAttributesThenCompletesStep() {
        TestHost.asAdmin(ctx -> {
            SampleSetAttributes servlet = new SampleSetAttributes();
            String form = act(servlet, ctx, TASK);
            // Accepts either quote style around each field name.
            for (String field : new String[]{"DUE_DATE", "projectOwner", "designer", "nextStep", "comments"})
                assertTrue(field, form.contains("name=\"" + field + "\"") || form.contains("name='" + field + "'"));

            // projectOwner carries a user id, and nextStep Complete should move the task on.
            String check = act(servlet, ctx, TASK, hidden(form, "DUE_DATE", "12/31/2030", "projectOwner", "1000",
                    "designer", "Dan", "nextStep", "Complete", "comments", "ok by me", "submittedBy", "ok"));
            // The confirmation page shows goComplete only when the input is valid; the
            // missing-date test checks that it is absent.
            assertTrue(check.contains("name=\"goComplete\""));
            // Posting the confirmation's hidden fields commits the changes and completes the step.
            String closed = act(servlet, ctx, TASK, hidden(check));

            WSTask task = ctx.getWorkflowManager().getTask(1101);
            assertEquals("12/31/2030", new SimpleDateFormat("MM/dd/yyyy").format(task.getDueDate()));
            assertEquals("1000", task.getAttribute("projectOwner"));
            assertEquals("Dan", task.getAttribute("designer"));
            // Complete moves the task from Translate to Review, and the comment is kept on the
            // first step.
            assertEquals("Review", task.getCurrentTaskStep().getWorkflowStep().getName());
            assertEquals("ok by me", task.getSteps()[0].getComment());
            assertTrue(closed.contains("refreshPage("));
            // The closing page refreshes its opener and no longer carries the form.
            assertFalse(closed.contains("name=\"nextStep\""));
            return null;
        });
    }

    @Test
    public void mend3_formShowsTheTasksDueDate() {
        TestHost.asAdmin(ctx -> {
            ctx.getWorkflowManager().getTask(1101).setDueDate(new java.util.Date(1924948800000L)); // 12/31/2030 noon UTC
            String form = act(new SampleSetAttributes(), ctx, TASK);
            // Formats the expected text with the same pattern in the default time zone, so the
            // check holds in any zone.
            String shown = new SimpleDateFormat("M/d/yy").format(ctx.getWorkflowManager().getTask(1101).getDueDate());
            // The exact spacing between attributes is part of the expected markup.
            assertTrue(form, form.contains("name=\"DUE_DATE\"  type=\"text\"  value=\"" + shown + "\""));
            return null;
        });
    }

    @Test
    public void j97_missingRequiredDueDateIsReportedAndStepStays() {
        TestHost.asAdmin(ctx -> {
            SampleSetAttributes servlet = new SampleSetAttributes();
            String form = act(servlet, ctx, TASK);
            // An empty DUE_DATE leaves the required field unfilled.
            String check = act(servlet, ctx, TASK, hidden(form, "DUE_DATE", "", "designer", "Dan", "nextStep", "Complete", "submittedBy", "ok"));
            assertFalse(check.contains("name=\"goComplete\""));
            String again = act(servlet, ctx, TASK, hidden(check));
            // The apostrophes in the error are HTML-escaped as &#39;.
            assertTrue(again.contains("page_error>Could not set &#39;Due date&#39;"));
            assertEquals("Translate", ctx.getWorkflowManager().getTask(1101).getCurrentTaskStep().getWorkflowStep().getName());
            return null;
        });
    }

    @Test
    public void j97_deleteIconRemovesThatFileOnly() throws Exception {
        File a = File.createTempFile("one", ".pdf"), b = File.createTempFile("two", ".pdf");
        TestHost.asAdmin(ctx -> {
            WSTask task = ctx.getWorkflowManager().getTask(1101);
            // Stores two files under one attribute so deleting one can be told apart from clearing
            // both.
            WSAttributeUtils.setFileAttribute(null, task, "printReadyOriginal", new File[]{a, b});
            File[] stored = WSAttributeUtils.getFileAttribute(null, task, "printReadyOriginal");
            SampleSetAttributes servlet = new SampleSetAttributes();
            String form = act(servlet, ctx, TASK);
            // Pulls the file name and attribute name from the first delete link in the form.
            Matcher m = Pattern.compile("deleteFileName.value='([^']*)';document.forms\\[0\\].deleteFileAttr.value='([^']*)'").matcher(form);
            assertTrue(m.find());
            assertEquals(stored[0].getName(), m.group(1));
            // Posts those two values, as clicking the delete icon would.
            String page = act(servlet, ctx, TASK, hidden(form, "deleteFileName", m.group(1), "deleteFileAttr", m.group(2)));
            // The page resubmits itself after deleting.
            assertTrue(page.contains("document.forms[0].submit()"));
            // The attribute now names only the remaining file, and the deleted file is gone from
            // disk.
            assertEquals(stored[1].getName(), task.getAttribute("printReadyOriginal"));
            assertFalse(stored[0].exists());
            return null;
        });
    }
}
