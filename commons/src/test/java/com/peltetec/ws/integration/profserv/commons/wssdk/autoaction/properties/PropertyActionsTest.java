/*
 * Runs property actions as admin on task 1101 and on its child 1102. The actions match an
 * attribute against a list, require several attributes to be non-empty, or set a value. Each comes
 * in a form for the task itself and one for its parent. run() builds the parameter map from
 * alternating name and value arguments as plain Objects. That is why a non-String value can be
 * passed to test rejection.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.properties;

import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.component.autoaction.WSTaskAutomaticAction;
import com.peltetec.wssdk.workflow.WSTask;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** J1-J3 and the task-scope parameter base (J88) as the host runs them on task 1101 (child 1102). */
public class PropertyActionsTest {
    @Before
    public void setUp() {
        TestHost.fresh();
    }

    /**
     * Tasks are read straight from the store, so results are checked without a context.
     */
    private static WSTask task(int id) { return Store.byId(Store.get().tasks, id); }

    private static WSActionResult run(WSTaskAutomaticAction action, int taskId, Object... params) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are taken in pairs of a String name followed by its value, so their count must
        // be even.
        for (int i = 0; i < params.length; i += 2) map.put((String) params[i], params[i + 1]);
        return TestHost.asAdmin(ctx -> action.execute(ctx, map, ctx.getWorkflowManager().getTask(taskId)));
    }

    @Test
    public void j1_checkPropertyAnswersYesWhenValueMatches() {
        // The comma-separated list matches even with a space after the comma. The comparison is
        // case-sensitive, so the lowercase value answers No.
        assertEquals("Yes", run(new CheckProperty(), 1101, "attrName", "designer", "matchList", "Nobody, Dana Designer").getValue());
        assertEquals("No", run(new CheckProperty(), 1101, "attrName", "designer", "matchList", "dana designer").getValue());
        // On child 1102 the parent form reads designer from task 1101.
        assertEquals("Yes", run(new CheckParentProperty(), 1102, "attrName", "designer", "matchList", "Dana Designer").getValue());
    }

    @Test
    public void j2_checkPropertiesNotNullFailsOnFirstEmptyByLabel() {
        // designer is set but priority is empty, so the failure names priority by its label
        // "Priority" rather than its attribute name.
        WSActionResult fail = run(new CheckPropertiesNotNull(), 1101, "attrName", "designer,priority,notes");
        assertEquals("Fail", fail.getValue());
        assertEquals("Priority is null!", fail.getMessage());
        // An empty string counts as null as well.
        task(1101).setAttribute("priority", "");
        assertEquals("Fail", run(new CheckPropertiesNotNull(), 1101, "attrName", "priority").getValue());
        assertEquals("Success", run(new CheckPropertiesNotNull(), 1101, "attrName", "designer").getValue());
    }

    @Test
    public void j3_setPropertyStoresValueOnTaskOrParent() {
        WSActionResult r = run(new SetProperty(), 1101, "attrName", "priority", "attrvalue", "High");
        assertEquals("Done", r.getValue());
        assertEquals("Set Priority to High", r.getMessage());
        assertEquals("High", task(1101).getAttribute("priority"));
        // The parent form on 1102 writes to 1101 and leaves 1102 without the attribute.
        assertEquals("Done", run(new SetParentProperty(), 1102, "attrName", "designer", "attrvalue", "Pat").getValue());
        assertEquals("Pat", task(1101).getAttribute("designer"));
        assertNull(task(1102).getAttribute("designer"));
    }

    @Test
    public void j88_taskActionRejectsMissingOrNonStringParameter() {
        try {
            run(new SetProperty(), 1101, "attrName", "priority");
            fail("missing attrvalue");
        } catch (WSInvalidParameterException e) {
            assertEquals("Missing attrvalue attribute.", e.getMessage());
        }
        try {
            // The integer 7 in place of a String is reported as WSInvalidParameterException whose
            // cause is a ClassCastException.
            run(new CheckProperty(), 1101, "attrName", "designer", "matchList", 7);
            fail("non-String matchList");
        } catch (WSInvalidParameterException e) {
            assertTrue(e.getCause() instanceof ClassCastException);
        }
        // The rejected SetProperty run left priority unset.
        assertNull(task(1101).getAttribute("priority"));
    }
}
