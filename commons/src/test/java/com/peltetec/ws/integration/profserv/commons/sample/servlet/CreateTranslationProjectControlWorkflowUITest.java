/*
 * Exercises the control-workflow form servlet on task 2101 of control project 201 through
 * FormPosts.act, which posts to the servlet for the given task ids and returns the resulting page.
 * submit makes three posts in order: it opens the form, posts it filled in with the hidden fields
 * kept, then posts the confirmation page's hidden fields to commit. Tests check the choices the
 * form offers, the new project's locale, workflow, source, due date and copied work order, and
 * that the control task leaves its step on both the create and the cancel paths.
 */
package com.peltetec.ws.integration.profserv.commons.sample.servlet;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTask;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.File;
import java.text.SimpleDateFormat;

import static org.junit.Assert.*;
import static testsupport.FormPosts.act;
import static testsupport.FormPosts.hidden;

/** J11 "Control Workflow Set Pre-Translation Attributes" on the control project 201 (task 2101), with mends 2 and 7. */
public class CreateTranslationProjectControlWorkflowUITest {
    /**
     * act takes an array of task ids, so the single task is wrapped once here.
     */
    private static final int[] TASK = {2101};

    @Before
    public void fresh() { TestHost.fresh(); }

    /** Opens the form, fills it as a user would and posts OK; returns the closing page. */
    private static String submit(WSContext ctx, String transition) {
        CreateTranslationProjectControlWorkflowUI servlet = new CreateTranslationProjectControlWorkflowUI();
        String form = act(servlet, ctx, TASK);
        // Fills the form as a user would; locale id 3 is one the form offers, and transition picks
        // the next-step action.
        String check = act(servlet, ctx, TASK, hidden(form, "due_date", "12/31/2030", "workflow", "Translation",
                "locales", "3", "nextStep", transition, "comments", "", "submittedBy", "ok"));
        // The third post commits what the confirmation page carried.
        return act(servlet, ctx, TASK, hidden(check));
    }

    @Test
    public void mend2_formOffersOtherWorkflowsAndLinkedLocalesButTheTarget() {
        TestHost.asAdmin(ctx -> {
            String form = act(new CreateTranslationProjectControlWorkflowUI(), ctx, TASK);
            assertTrue(form.contains("<select name='workflow' >"));
            assertTrue(form.contains("<option value='Translation' >"));
            // The workflow the control project already runs is not offered.
            assertFalse(form.contains("<option value='Pre-Translation Control'"));
            // Locale 3 is offered as a checkbox value, while locale 2 is not.
            assertTrue(form.matches("(?s).*name=\"locales\"[^>]*value=\"3\".*"));
            assertFalse(form.matches("(?s).*name=\"locales\"[^>]*value=\"2\".*"));
            return null;
        });
    }

    @Test
    public void j11_mend7_createsProjectsWithDueDateAndWorkOrderThenCompletesStep() throws Exception {
        File order = File.createTempFile("order", ".pdf");
        TestHost.asAdmin(ctx -> {
            WSProject control = ctx.getWorkflowManager().getProject(201);
            // Attaches a file so that its stored attribute value can later be compared with the
            // created project's.
            WSAttributeUtils.setFileAttribute(null, control, "work_order", order);
            String workOrder = control.getAttribute("work_order");
            // Counts projects first so the test can prove exactly one is added.
            int before = control.getProjectGroup().getProjects().length;

            assertTrue(submit(ctx, "Create Project(s)").contains("refreshPage("));

            WSProject[] projects = control.getProjectGroup().getProjects();
            assertEquals(before + 1, projects.length);
            // The new project is taken as the last one in the group's list.
            WSProject created = projects[projects.length - 1];
            assertEquals(3, created.getTargetLocale().getId());
            WSTask task = created.getActiveTasks()[0];
            assertEquals("Translation", task.getWorkflow().getName());
            assertEquals("/Projects/Control/en-US/brochure.xml", task.getSourcePath());
            assertEquals("12/31/2030", new SimpleDateFormat("MM/dd/yyyy").format(created.getDueDate()));
            assertEquals(workOrder, created.getAttribute("work_order"));
            // The servlet must clear the working attributes it used on the control project.
            for (String name : new String[]{"due_date", "work_order", "workflow", "locales"})
                assertNull(name, control.getAttribute(name));
            // A null current step means the control task has left its step.
            assertNull(ctx.getWorkflowManager().getTask(2101).getCurrentTaskStep());
            return null;
        });
    }

    @Test
    public void mend7_cancelCreatesNoProjectButCompletesStep() {
        TestHost.asAdmin(ctx -> {
            int before = ctx.getWorkflowManager().getProject(201).getProjectGroup().getProjects().length;
            // The Cancel transition adds no project but still completes the step.
            submit(ctx, "Cancel");
            assertEquals(before, ctx.getWorkflowManager().getProject(201).getProjectGroup().getProjects().length);
            assertNull(ctx.getWorkflowManager().getTask(2101).getCurrentTaskStep());
            return null;
        });
    }
}
