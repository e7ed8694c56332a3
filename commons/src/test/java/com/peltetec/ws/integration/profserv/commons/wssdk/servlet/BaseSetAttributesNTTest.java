/*
 * Exercises BaseSetAttributesNT through Form, a subclass that only supplies an attributable type
 * and attribute names carrying marker characters. Each test works as admin through FormPosts.act.
 * The first call renders the form. hidden() then copies that page's hidden fields plus the given
 * values into a second post, which returns a check page. Posting the check page's hidden fields
 * back applies the changes. Task and project state read afterwards shows which markers wrote,
 * skipped or refused values.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.workflow.WSTask;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static testsupport.FormPosts.act;
import static testsupport.FormPosts.hidden;

/** J98 BaseSetAttributesNT, which nothing in the project extends, through a small subclass: marker syntax and the cost-model choice. */
public class BaseSetAttributesNTTest {
    /** A form over the given attribute names (with markers) for tasks or projects. */
    static class Form extends BaseSetAttributesNT {
        private final AttributableType type;
        private final List<String> names;

        /**
         * Names are kept exactly as given, markers included, and getAttributeNames returns them
         * unchanged to the base class.
         */
        Form(AttributableType type, String... names) {
            this.type = type;
            this.names = Arrays.asList(names);
        }

        public AttributableType getAttributableType() { return type; }
        public List<String> getAttributeNames() { return names; }
        public String getCustomUIToken() { return "test"; }
        public String getName() { return "Form"; }
        public String getDescription() { return "Form"; }
        public String getVersion() { return "1"; }
    }

    @Before
    public void fresh() { TestHost.fresh(); }

    private static WSTask task(WSContext ctx, int id) { return ctx.getWorkflowManager().getTask(id); }

    @Test
    public void j98_markersGiveDueDateRequiredPerTaskAndReadOnlyFields() {
        int[] tasks = {1101, 1102};
        TestHost.asAdmin(ctx -> {
            // As the assertions read them, #due_date# adds a DUE_DATE field and * makes designer
            // required, with " * " in its label. @ gives priority one select per task named
            // d<taskId>_priority, and ! renders projectOwner as a disabled select.
            Form servlet = new Form(BaseSetAttributesNT.AttributableType.TASK, "#due_date#", "*designer", "@priority", "!projectOwner");
            String form = act(servlet, ctx, tasks);
            assertTrue(form.contains("name=\"DUE_DATE\"") && form.contains("Designer * :"));
            assertTrue(form.contains("<select name='d1101_priority'") && form.contains("<select name='d1102_priority'"));
            assertTrue(form.matches("(?s).*<select name='projectOwner'[^>]*disabled.*"));

            // The second post fills every field and chooses the Complete step with submittedBy ok;
            // nothing is checked on the tasks yet.
            String check = act(servlet, ctx, tasks, hidden(form, "DUE_DATE", "12/31/2030", "designer", "Dee",
                    "d1101_priority", "High", "d1102_priority", "Low", "projectOwner", "1000", "nextStep", "Complete", "submittedBy", "ok"));
            // Only this third post, replaying the check page's hidden fields, is followed by the
            // checks that values were stored.
            act(servlet, ctx, tasks, hidden(check));

            assertEquals("High", task(ctx, 1101).getAttribute("priority"));
            assertEquals("Low", task(ctx, 1102).getAttribute("priority"));
            for (int id : tasks) {
                assertEquals("Dee", task(ctx, id).getAttribute("designer"));
                // projectOwner stays unset although 1000 was posted for it, because the ! marker
                // makes it read-only.
                assertNull(task(ctx, id).getAttribute("projectOwner"));
                // The due date entered as MM/dd/yyyy must read back as the same day on both tasks.
                assertEquals("12/31/2030", new SimpleDateFormat("MM/dd/yyyy").format(task(ctx, id).getDueDate()));
                // Completing moves both tasks on to the Review step.
                assertEquals("Review", task(ctx, id).getCurrentTaskStep().getWorkflowStep().getName());
            }
            return null;
        });
    }

    @Test
    public void j98_deleteKeepsFilesOfReadOnlyOrUnlistedAttribute() throws Exception {
        File a = File.createTempFile("one", ".pdf");
        TestHost.asAdmin(ctx -> {
            // The stored file gets its own name, captured here so the delete posts can name it.
            WSAttributeUtils.setFileAttribute(null, task(ctx, 1101), "printReadyOriginal", new File[]{a});
            String name = WSAttributeUtils.getFileAttribute(null, task(ctx, 1101), "printReadyOriginal")[0].getName();
            // A form marking the attribute read-only and a form that does not list it at all must
            // both ignore the delete request.
            for (Form servlet : new Form[]{new Form(BaseSetAttributesNT.AttributableType.TASK, "!printReadyOriginal"),
                    new Form(BaseSetAttributesNT.AttributableType.TASK, "designer")})
                act(servlet, ctx, new int[]{1101}, "deleteFileName", name, "deleteFileAttr", "printReadyOriginal");
            assertEquals(name, task(ctx, 1101).getAttribute("printReadyOriginal"));
            // Listed with no marker, the same delete post removes the file, leaving the attribute
            // null or empty.
            act(new Form(BaseSetAttributesNT.AttributableType.TASK, "printReadyOriginal"), ctx, new int[]{1101}, "deleteFileName", name, "deleteFileAttr", "printReadyOriginal");
            assertTrue(task(ctx, 1101).getAttribute("printReadyOriginal") == null || task(ctx, 1101).getAttribute("printReadyOriginal").isEmpty());
            return null;
        });
    }

    @Test
    public void j98_requiredMarkerRejectsAnEmptyValue() {
        TestHost.asAdmin(ctx -> {
            Form servlet = new Form(BaseSetAttributesNT.AttributableType.TASK, "*designer");
            String form = act(servlet, ctx, new int[]{1101});
            // designer is required here and posted empty.
            String check = act(servlet, ctx, new int[]{1101}, hidden(form, "designer", "", "nextStep", "Complete", "submittedBy", "ok"));
            // The check page then offers no goComplete button.
            assertFalse(check.contains("name=\"goComplete\""));
            // Replaying it anyway yields a "Could not set" page_error. The task keeps its old
            // designer and stays at Translate.
            assertTrue(act(servlet, ctx, new int[]{1101}, hidden(check)).contains("page_error>Could not set"));
            assertEquals("Dana Designer", task(ctx, 1101).getAttribute("designer"));
            assertEquals("Translate", task(ctx, 1101).getCurrentTaskStep().getWorkflowStep().getName());
            return null;
        });
    }

    @Test
    public void j98_vendorChoiceSetsTheProjectsCostModel() {
        int[] control = {2101};
        TestHost.asAdmin(ctx -> {
            // The form opens on 2101, while the cost-model check below reads project 201.
            Form servlet = new Form(BaseSetAttributesNT.AttributableType.PROJECT, "#vendor_select#", "#scoping_info#");
            String form = act(servlet, ctx, control);
            // Before a choice is made, the form warns that no vendor is selected and lists vendors
            // as options, with Acme EUR as value 1.
            assertTrue(form.contains("No vendor or cost model is selected!"));
            assertTrue(form.matches("(?s).*<select [^>]*name='vendorSelect'.*<option value='1' >Acme EUR</option>.*"));
            // Picking a vendor posts with submittedBy vendorSelect rather than ok. The answer is a
            // page that resubmits itself, and the cost model is already set.
            String page = act(servlet, ctx, control, hidden(form, "vendorSelect", "1", "submittedBy", "vendorSelect"));
            assertTrue(page.contains("document.forms[0].submit();"));
            assertEquals(1, ctx.getWorkflowManager().getProject(201).getCostModel().getId());
            // After that resubmission the warning no longer appears.
            assertFalse(act(servlet, ctx, control, hidden(page)).contains("No vendor or cost model is selected!"));
            return null;
        });
    }
}
