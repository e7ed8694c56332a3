/*
 * Exercises WSUtils against a fresh host store in three areas. The first is how the configuration
 * and temporary folders are resolved. The second is reading one attribute across several projects.
 * The third is finding users, roles and locales by name or numeric id. Every context-dependent
 * check runs through admin(), which adapts a Consumer to the value-returning callback
 * TestHost.asAdmin expects. The config-path test changes static WSUtils state and restores it in a
 * finally block, so later tests see the default mount again.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSUserManager;
import com.peltetec.wssdk.workflow.WSProject;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.HashSet;

import static org.junit.Assert.*;

/** J55-J57: config and temp folders, one attribute across objects, user/role/locale lookups. */
public class WSUtilsTest {
    private Store store;

    @Before
    public void load() {
        store = TestHost.fresh();
    }

    /**
     * asAdmin takes a callback that returns a value, so the Consumer is run and null is returned
     * in its place.
     */
    private static void admin(Consumer<WSContext> test) {
        TestHost.asAdmin(ctx -> {
            test.accept(ctx);
            return null;
        });
    }

    @Test
    public void j55_configFolderIsTheAisCustomizationFolder() {
        // The web application's own config folder is the fallback location, and the test first
        // confirms it really holds dynamic_filter.cfg.
        File webAppConfig = new File(WSUtils.getWebAppDirectory(), "WEB-INF/classes/config");
        assertTrue(new File(webAppConfig, "dynamic_filter.cfg").exists());
        // With a null context there is no AIS to ask, so the web-app folder is expected.
        assertEquals(webAppConfig, WSUtils.getConfigDirectory(null));
        admin(ctx -> {
            assertEquals(store.aisFile("/Customization"), WSUtils.getConfigDirectory(ctx));
            assertEquals(store.temporaryDirectory(), WSUtils.getTempDirectory(ctx));
            try {
                // A mount the store lacks makes getConfigDirectory return the web-app folder even
                // with a valid context. The finally block puts "/Customization" back because the
                // setting is static and outlives this test.
                WSUtils.setConfigPath("/NoSuchMount/");
                assertEquals("/NoSuchMount/", WSUtils.getConfigNodeName());
                assertEquals(webAppConfig, WSUtils.getConfigDirectory(ctx));
            } finally {
                WSUtils.setConfigPath("/Customization");
            }
        });
    }

    @Test
    public void j56_oneAttributeAcrossObjects() {
        admin(ctx -> {
            WSProject p1 = ctx.getWorkflowManager().getProject(101);
            WSProject p2 = ctx.getWorkflowManager().getProject(102);
            // Project 101 has a designer and 102 has none, so the second value is null. The
            // equality check stays false until 102 is given the same value.
            assertArrayEquals(new String[]{"Dana Designer", null}, WSUtils.getAllValues(new WSAttributable[]{p1, p2}, "designer"));
            assertFalse(WSUtils.checkAllAttributesEqual(new WSAttributable[]{p1, p2}, "designer"));
            p2.setAttribute("designer", "Dana Designer");
            assertTrue(WSUtils.checkAllAttributesEqual(new WSAttributable[]{p1, p2}, "designer"));
        });
    }

    @Test
    public void j57_lookupsByNameOrIdAndFilteredUsers() {
        admin(ctx -> {
            WSUserManager um = ctx.getUserManager();
            WSUser admin = um.getUser(1), tom = um.getUser(1000);
            // getUser takes either a name or an id. An unknown name throws
            // IllegalArgumentException, while an unknown id such as -1 gives null.
            assertEquals(admin, WSUtils.getUser(ctx, "admin"));
            assertEquals(tom, WSUtils.getUser(ctx, 1000));
            assertNull(WSUtils.getUser(ctx, -1));
            assertThrows(IllegalArgumentException.class, () -> WSUtils.getUser(ctx, "nobody"));
            // The string "3" resolves as a role id. "Reviewer" matches no role and gives null
            // rather than an exception.
            assertEquals(um.getRole(3), WSUtils.getRole(ctx, "3"));
            assertNull(WSUtils.getRole(ctx, "Reviewer"));
            WSLocale fr = um.getLocale(2), de = um.getLocale(3);
            // Names and ids may be mixed in one array. "xx" matches nothing and is dropped, so two
            // locales come back in input order.
            assertArrayEquals(new WSLocale[]{fr, de}, WSUtils.getLocales(ctx, new String[]{"French (France)", "xx", "3"}));
            WSUser[] all = um.getUsers();
            // Filtering by the French locale keeps three users in store order. Adding the
            // Translator role leaves only tom.
            assertArrayEquals(new WSUser[]{admin, um.getUser(1001), tom}, WSUtils.getValidUsers(all, fr));
            assertArrayEquals(new WSUser[]{tom}, WSUtils.getValidUsers(all, fr, null, um.getRole("Translator")));
            try {
                // Any exception from the lookup is rethrown as AssertionError, because the
                // Consumer cannot throw checked exceptions. The two arrays are compared as sets,
                // so order is not asserted.
                WSLocale[] targets = WSUtils.getValidProjectLocales(ctx, (WSAssetTask) ctx.getWorkflowManager().getTask(1101));
                assertEquals(new HashSet<>(Arrays.asList(fr, de)), new HashSet<>(Arrays.asList(targets)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Group 100's existing locales come back in project order, French then German.
            assertArrayEquals(new WSLocale[]{fr, de}, WSUtils.getExistingProjectLocales(ctx.getWorkflowManager().getProjectGroup(100)));
        });
    }
}
