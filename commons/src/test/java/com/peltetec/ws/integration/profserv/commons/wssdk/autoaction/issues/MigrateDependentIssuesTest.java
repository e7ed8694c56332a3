/*
 * Runs MigrateDependentIssues twice as admin on project 101's tasks and inspects the store's issue
 * list. The first run closes the original issue and adds the marker note to its history. It also
 * adds an IndependentIssue copy with the same title, severity and locale, whose history starts
 * with the marker. The second run migrates nothing and adds no issue.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.issues;

import com.peltetec.ws.issue.IndependentIssue;
import com.peltetec.ws.issue.Issue;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.issue.WSIssueHistory;
import com.peltetec.wssdk.issue.WSIssueStatus;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;

/** J4 as the host runs it on project 101, whose task 1101 holds open issue 5001 with two history entries. */
public class MigrateDependentIssuesTest {
    @Before
    public void setUp() { TestHost.fresh(); }

    private static WSActionResult run() {
        // An empty parameter map is all this action is given.
        return TestHost.asAdmin(ctx -> new MigrateDependentIssues().execute(ctx, new HashMap<String, String>(),
                ctx.getWorkflowManager().getProject(101).getTasks()));
    }

    /**
     * The notes are collected in history order, so the tests can compare positions.
     */
    private static List<String> notes(Issue issue) {
        List<String> ret = new ArrayList<>();
        for (WSIssueHistory h : issue.history) ret.add(h.getNotes());
        return ret;
    }

    @Test
    public void j4_migrateCopiesOpenIssueReplaysHistoryAndClosesOriginal() {
        String marker = "Auto-migrated dependent issue to independent issue.";
        assertEquals("Migrated 1 issue(s).", run().getMessage());

        Issue original = Store.get().issues.get(0);
        assertSame(WSIssueStatus.CLOSED, original.status);
        // The original already had two history entries, so the marker is the third.
        assertEquals(marker, notes(original).get(2));

        Issue copy = Store.get().issues.get(1);
        assertTrue(copy instanceof IndependentIssue);
        assertEquals("Term 'Welcome' unclear", copy.getTitle());
        assertEquals("High", copy.severity.getName());
        assertEquals("French (France)", copy.locale.getName());
        // The copy's history holds the marker first, then the two original notes in their earlier
        // order.
        assertEquals(List.of(marker, "Which register?", "Use the formal one."), notes(copy));
        assertSame(WSIssueStatus.OPEN, copy.status);

        // A second run reports zero and leaves exactly the original and the copy.
        assertEquals("Migrated 0 issue(s).", run().getMessage());
        assertEquals(2, Store.get().issues.size());
    }
}
