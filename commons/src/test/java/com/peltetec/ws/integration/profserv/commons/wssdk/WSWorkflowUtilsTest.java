/*
 * Exercises the statically imported WSWorkflowUtils on the fresh host's workflow data. It covers
 * project and workflow queries, reassignment of human steps, and vendor and user selection for a
 * task or project. load() resets the store before each test, since the tests change project status
 * and step assignees. Most checks run as admin through a Consumer adapter. One runs as the
 * translator user to see isAssignedToMe answer the other way.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSUserManager;
import com.peltetec.wssdk.user.WSVendor;
import com.peltetec.wssdk.workflow.*;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.HashSet;

import static com.peltetec.ws.integration.profserv.commons.wssdk.WSWorkflowUtils.*;
import static org.junit.Assert.*;

/** J58-J60: workflow queries, step reassignment, applicable vendors and users. */
public class WSWorkflowUtilsTest {

    @Before
    public void load() {
        // The returned store is not needed here, only the reset itself.
        TestHost.fresh();
    }

    /**
     * The fixture's task ids refer to asset tasks, so the cast lets the asset-task helpers accept
     * them.
     */
    private static WSAssetTask task(WSContext ctx, int id) {
        return (WSAssetTask) ctx.getWorkflowManager().getTask(id);
    }

    /**
     * Runs the Consumer inside asAdmin and returns null, since asAdmin's callback must return a
     * value.
     */
    private static void admin(Consumer<WSContext> test) {
        TestHost.asAdmin(ctx -> {
            test.accept(ctx);
            return null;
        });
    }

    @Test
    public void j58_projectWorkflowAndStepQueries() {
        admin(ctx -> {
            WSWorkflowManager wm = ctx.getWorkflowManager();
            WSProjectGroup group = wm.getProjectGroup(100);
            WSProject fr = wm.getProject(101), de = wm.getProject(102);
            WSAssetTask t1 = task(ctx, 1101), t2 = task(ctx, 1102);
            // t1 is passed twice, but the result is compared as a set, so neither order nor
            // repeated entries in the result are asserted.
            assertEquals(new HashSet<>(Arrays.asList(fr, de)), new HashSet<>(Arrays.asList(getProjects(new WSAssetTask[]{t1, t2, t1}))));
            // Once German is completed, filtering by ACTIVE keeps only French, yet
            // getActiveProjects still returns both projects.
            de.setProjectStatus(WSProjectStatus.COMPLETED);
            assertArrayEquals(new WSProject[]{fr}, getProjectsByStatus(group, WSProjectStatus.ACTIVE));
            assertArrayEquals(new WSProject[]{fr, de}, getActiveProjects(group));
            assertTrue(getWorkflow(fr).getName().equals("Translation") && getWorkflow(de) == null);
            assertEquals("Pre-Translation Control", getWorkflow(ctx, "2").getName());
            // The lowercase locale name still finds the German project, which reports the status
            // set above.
            assertEquals("Completed", getProjecStatus(group, "german (germany)"));
            assertEquals("Translate", getWorkflowStepName(new WSTask[]{t1}));
            assertTrue(isAssignedToMe(ctx, t1));
        });
        // Run as the translator, task 2101 is reported as not assigned to the current user.
        assertFalse(TestHost.as("translator", ctx -> isAssignedToMe(ctx, task(ctx, 2101))));
    }

    @Test
    public void j59_reassignStepReplacesOrAddsAssignees() {
        admin(ctx -> {
            WSUserManager um = ctx.getUserManager();
            WSRole translator = um.getRole("Translator"), pm = um.getRole("Project Manager"), nobody = um.getRole("Nobody");
            WSUser admin = um.getUser(1), tom = um.getUser(1000);
            WSAssetTask t = task(ctx, 1101);
            // The Review step is fetched once, and every later assertion reads its assignees after
            // a reassignStep call.
            WSHumanTaskStep review = getStepByName(t, "Review");
            // The role-and-user form leaves exactly pm and admin on the step.
            assertTrue(reassignStep(ctx, t, "Review", pm, admin));
            assertArrayEquals(new WSRole[]{pm}, review.getRoleAssignees());
            assertArrayEquals(new WSUser[]{admin}, review.getUserAssignees());
            // With false, the array forms add to the existing assignees in order: pm then
            // translator, admin then tom.
            assertTrue(reassignStep(ctx, t, "Review", new WSRole[]{translator}, false, 0));
            assertTrue(reassignStep(ctx, t, "Review", new WSUser[]{tom}, false, 0));
            assertArrayEquals(new WSRole[]{pm, translator}, review.getRoleAssignees());
            assertArrayEquals(new WSUser[]{admin, tom}, review.getUserAssignees());
            // a lone "Nobody" role is a placeholder: added roles replace it
            assertTrue(reassignStep(ctx, t, "Review", nobody));
            assertTrue(reassignStep(ctx, t, "Review", new WSRole[]{pm}, false, 0));
            // pm is the only role left, because the Nobody placeholder set just before was
            // replaced.
            assertArrayEquals(new WSRole[]{pm}, review.getRoleAssignees());
            // user-and-role form: only the user given keeps the step's roles unless replacing
            assertTrue(reassignStep(ctx, t, "Translate", admin, null, false));
            assertArrayEquals(new WSRole[]{translator}, getStepByName(t, "Translate").getRoleAssignees());
            assertFalse("step of another workflow", reassignStep(ctx, t, "Set Pre-Translation Attributes", pm));
            assertFalse(reassignStep(ctx, t, "Review", new WSUser[]{tom}, true, 1));
            // An unknown step name throws, whereas a step from another workflow only gives false.
            assertThrows(WSRuntimeException.class, () -> reassignStep(ctx, t, "No Such Step", tom));
        });
    }

    @Test
    public void j60_applicableVendorsAndUsers() {
        admin(ctx -> {
            WSUserManager um = ctx.getUserManager();
            // acme is the first vendor the user manager lists.
            WSVendor acme = um.getVendors()[0];
            WSRole translator = um.getRole("Translator"), pm = um.getRole("Project Manager");
            WSUser admin = um.getUser(1), tom = um.getUser(1000);
            WSAssetTask t = task(ctx, 1101);
            // Task 1101 has acme as its one applicable vendor, and restricting to the Project
            // Manager role leaves none.
            assertArrayEquals(new WSVendor[]{acme}, getApplicableVendors(ctx, t));
            assertEquals(0, getApplicableVendors(ctx, t, pm).length);
            assertTrue(isVendorValid(ctx, acme, t, translator, true));
            assertFalse(isVendorValid(ctx, acme, t, pm, false));
            // a project without a cost model is matched on the default scoping configuration
            assertArrayEquals(new WSVendor[]{acme}, getApplicableVendors(ctx, task(ctx, 2101)));
            WSProject fr = t.getProject();
            // With no role filter, all three users apply to the French project. The result is
            // compared as a set.
            assertEquals(new HashSet<>(Arrays.asList(admin, um.getUser(1001), tom)), new HashSet<>(Arrays.asList(getApplicableUsers(ctx, fr, null))));
            // Restricting to acme leaves only tom.
            assertArrayEquals(new WSUser[]{tom}, getApplicableUsers(ctx, fr, null, acme));
            // With the pm role and true, admin and user 1001 apply. With no roles and true, nobody
            // does.
            assertEquals(new HashSet<>(Arrays.asList(admin, um.getUser(1001))), new HashSet<>(Arrays.asList(getApplicableUsers(ctx, fr, new WSRole[]{pm}, null, true))));
            assertEquals(0, getApplicableUsers(ctx, fr, null, null, true).length);
        });
    }
}
