/*
 * Calls the project list page hook as an administrator and checks both outcomes: for an allowed
 * view it returns script that removes view 3 from the view selector, and when view 3 is stored in
 * the administrator's profile it refuses the page with an exception and stores view 1 instead.
 */
package com.peltetec.ws.integration.profserv.commons.sample;

import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import static org.junit.Assert.*;

/** The project list page hook (J23). */
public class PreventClientViewNON_SDKTest {
    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    @Test
    public void j23_projectListHookRemovesView3AndResetsAStoredView3() {
        String html = TestHost.asAdmin(ctx -> PreventClientViewNON_SDK._addToProjectListPageHook(ctx, TestHost.request("viewMode", "1")));
        assertTrue(html, html.contains("find('option[value=\"3\"]').remove()"));

        // The request below carries no viewMode, so the hook has to read this stored view 3.
        store.configProperties.put("profiles/admin/assignments_projects/viewMode", "3");
        try {
            TestHost.asAdmin(ctx -> PreventClientViewNON_SDK._addToProjectListPageHook(ctx, TestHost.request()));
            fail("view 3 must be refused");
        } catch (RuntimeException e) {
            assertEquals("Illegal view state. Please refresh.", e.getMessage());
        }
        // The stored view is set back to 1 even though the hook threw.
        assertEquals("1", store.configProperties.get("profiles/admin/assignments_projects/viewMode"));
    }
}
