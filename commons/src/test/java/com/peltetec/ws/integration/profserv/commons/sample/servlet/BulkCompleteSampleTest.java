/*
 * Drives the bulk-complete servlet through its page sequence: an opener page that copies checked
 * projects into a form, then an overview page for projects 101 and 102, then a complete or export
 * post built from the overview's hidden fields. The post helper returns the raw response so the
 * export test can read zip bytes as well as text. Each test runs as admin against a freshly reset
 * store.
 */
package com.peltetec.ws.integration.profserv.commons.sample.servlet;

import com.peltetec.wssdk.WSContext;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;
import static testsupport.FormPosts.hidden;

/** J16-J18 "bulk_project_complete" on the sample projects 101 (fr) and 102 (de), both on step Translate. */
public class BulkCompleteSampleTest {
    @Before
    public void fresh() { TestHost.fresh(); }

    private static HttpServletResponse post(WSContext ctx, String... params) {
        // Wraps checked exceptions so lambdas can call this helper, and rethrows runtime ones
        // unchanged.
        try {
            HttpServletResponse response = TestHost.response();
            new BulkCompleteSample().handle(ctx, TestHost.request(params), response);
            return response;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The opener page copies the checked projects into projectIds and submits; the overview page follows. */
    private static String overview(WSContext ctx) {
        // A post without parameters yields the opener page.
        String opener = TestHost.text(post(ctx));
        assertTrue(opener.contains("getElementsByName('checkbox')") && opener.contains("name=projectIds"));
        // projectIds is repeated, once for each project.
        return TestHost.text(post(ctx, "projectIds", "101", "projectIds", "102"));
    }

    private static String step(WSContext ctx, int task) {
        return ctx.getWorkflowManager().getTask(task).getCurrentTaskStep().getWorkflowStep().getName();
    }

    @Test
    public void j16_overviewListsValidAndInvalidProjectsAndStepButtons() {
        TestHost.asAdmin(ctx -> {
            // Claiming task 1102 for user 1000 makes project 102 invalid for the admin, who then
            // sees the not-assigned message.
            ctx.getWorkflowManager().getTask(1102).setClaimant(ctx.getUserManager().getUser(1000));
            String page = overview(ctx);
            assertTrue(page.contains("<li> Project #101 - Sample Group</li>"));
            assertTrue(page.contains("Project '#102 - Sample Group' is not assigned to you"));
            assertTrue(page.contains("<em>Translate</em>"));
            // (?s) lets . cross newlines, so the input may sit anywhere in the page with its
            // attributes in any order.
            assertTrue(page.matches("(?s).*name=\"nextStep\"[^>]*value=\"Complete\".*"));
            assertTrue(page.contains("doSubmit('complete_Translate')") && page.contains("doSubmit('export_Translate')"));
            return null;
        });
    }

    @Test
    public void j17_completeButtonCompletesAssignedTasksOnThatStep() {
        TestHost.asAdmin(ctx -> {
            String page = overview(ctx);
            // hidden keeps the page's hidden fields and overrides the pairs given; the step name
            // is the part of submittedBy after complete_.
            String done = TestHost.text(post(ctx, hidden(page, "nextStep", "Complete", "submittedBy", "complete_Translate")));
            // Both tasks move from Translate to Review, and the first step keeps the servlet's own
            // comment.
            assertTrue(done.contains("Completed 2 tasks(s) on step Translate"));
            assertEquals("Review", step(ctx, 1101));
            assertEquals("Review", step(ctx, 1102));
            assertEquals("Bulk Completed", ctx.getWorkflowManager().getTask(1101).getSteps()[0].getComment());
            return null;
        });
    }

    @Test
    public void j17_stepNameOfTheButtonIsShownAsText() {
        TestHost.asAdmin(ctx -> {
            String page = overview(ctx);
            // A step name with HTML special characters matches no step, so zero tasks complete,
            // and the name must come back escaped.
            String done = TestHost.text(post(ctx, hidden(page, "nextStep", "Complete", "submittedBy", "complete_Q&A <final>")));
            assertTrue(done, done.contains("Completed 0 tasks(s) on step Q&amp;A &lt;final&gt;"));
            return null;
        });
    }

    @Test
    public void j18_exportClaimsTasksAndDownloadsOneZipOfBothLocaleKits() throws Exception {
        TestHost.asAdmin(ctx -> {
            String page = overview(ctx);
            String export = TestHost.text(post(ctx, hidden(page, "submittedBy", "export_Translate")));
            assertTrue(export.contains("Exporting 1 task(s) for French (France) ..."));
            assertTrue(export.contains("name=\"kitName\""));
            // The export claims both tasks for the acting admin, whose id is 1.
            for (int id : new int[]{1101, 1102})
                assertEquals(1, ctx.getWorkflowManager().getTask(id).getCurrentTaskStep().getCurrentClaimant().getId());

            // Posting the export page's hidden fields returns the download.
            HttpServletResponse download = post(ctx, hidden(export));
            List<String> entries = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(TestHost.bytes(download)))) {
                // Collects entry names until getNextEntry returns null.
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            // One kit for each locale, so exactly two entries.
            assertEquals(entries.toString(), 2, entries.size());
            assertTrue(entries.get(0).startsWith("kit_") && entries.get(1).startsWith("kit_"));
            return null;
        });
    }
}
