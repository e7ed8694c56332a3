package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import static org.junit.Assert.*;

/** J66: SDK work in transactions held open by worker threads until commit or roll-back. */
public class WSTransactionRunnerTransactionsTest {
    private Store store;

    @Before
    public void load() {
        store = TestHost.fresh();
    }

    /** commit/rollBack return once the worker lets go of the context, a moment before the host ends the transaction. */
    private void awaitLog(String entry) {
        for (int i = 0; i < 100 && !store.log.contains(entry); i++) pause(50);
        assertTrue(entry, store.log.contains(entry));
    }

    /**
     * Lets the worker threads park in their wait first: they test for commit/roll-back outside the runner's
     * lock, so a commit arriving while one is still looping can be taken as a roll-back or its wake-up lost.
     */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test(timeout = 20000)
    public void j66_beginWorkCommitAndRollBack() {
        WSTransactionRunner runner = new WSTransactionRunner("admin", "wsadmin");
        WSContext c1 = runner.beginTransaction();
        WSContext c2 = runner.beginTransaction();
        assertNotSame(c1, c2);
        c1.getWorkflowManager().getProject(101).setAttribute("designer", "Changed");
        assertEquals("admin", c2.getUserManager().getUser("admin").getUserName());
        pause(300);
        runner.commitTransaction(c1);
        runner.rollBackTransaction(c2);
        awaitLog("Transaction committed for admin");
        awaitLog("Transaction rolled back for admin");
        try {
            runner.commitTransaction(c1);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertThrows(IllegalStateException.class, () -> runner.rollBackTransaction(c2));
    }

    @Test(timeout = 20000)
    public void j66_tokenAndParentContextTransactions() {
        String token = TestHost.asAdmin(WSContext::getSessionToken);
        WSTransactionRunner byToken = new WSTransactionRunner(token);
        WSContext c = byToken.beginTransaction();
        assertEquals(1, c.getUser().getId());
        pause(300);
        byToken.commitAllActiveTransactions();
        TestHost.as("translator", parent -> {
            WSTransactionRunner child = new WSTransactionRunner(parent);
            WSContext inner = child.beginTransaction();
            assertEquals("translator", inner.getUser().getUserName());
            pause(300);
            child.rollBackAllActiveTransactions();
            return null;
        });
        awaitLog("Transaction rolled back for translator");
    }

    @Test(timeout = 20000)
    public void j66_failedLoginGivesNoTransaction() {
        WSRuntimeException e = assertThrows(WSRuntimeException.class, () -> new WSTransactionRunner("admin", "wrong").beginTransaction());
        assertEquals("No valid transaction information!", e.getMessage());
    }
}
