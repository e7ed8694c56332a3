/*
 * Checks WSTransactionRunner transactions opened by login, by session token or from a parent
 * context, each held open until it is committed or rolled back. The logged helper counts exact
 * entries in the store log, which shows how each transaction ended. Every test has a timeout, so a
 * transaction that is never ended fails the test instead of hanging the build.
 */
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

    /**
     * Reads the log under the list's own lock, so the stream does not run while another thread
     * appends to it.
     */
    private long logged(String entry) {
        synchronized (store.log) {
            return store.log.stream().filter(entry::equals).count();
        }
    }

    @Test(timeout = 20000)
    public void j66_beginWorkCommitAndRollBack() {
        WSTransactionRunner runner = new WSTransactionRunner("admin", "wsadmin");
        WSContext c1 = runner.beginTransaction();
        // Two transactions from one runner get distinct contexts and stay open at the same time.
        WSContext c2 = runner.beginTransaction();
        assertNotSame(c1, c2);
        c1.getWorkflowManager().getProject(101).setAttribute("designer", "Changed");
        assertEquals("admin", c2.getUserManager().getUser("admin").getUserName());
        // the host has ended each transaction by the time commit or roll-back returns
        runner.commitTransaction(c1);
        assertEquals(1, logged("Transaction committed for admin"));
        runner.rollBackTransaction(c2);
        assertEquals(1, logged("Transaction rolled back for admin"));
        // A second commit of the same context throws IllegalStateException, and so does a second
        // roll-back.
        try {
            runner.commitTransaction(c1);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertThrows(IllegalStateException.class, () -> runner.rollBackTransaction(c2));
    }

    @Test(timeout = 20000)
    public void j66_tokenAndParentContextTransactions() {
        // The runner is built from the session token of an admin context, whose user id is 1.
        String token = TestHost.asAdmin(WSContext::getSessionToken);
        WSTransactionRunner byToken = new WSTransactionRunner(token);
        WSContext c = byToken.beginTransaction();
        assertEquals(1, c.getUser().getId());
        byToken.commitAllActiveTransactions();
        TestHost.as("translator", parent -> {
            // A runner built from a parent context runs as that context's user.
            WSTransactionRunner child = new WSTransactionRunner(parent);
            WSContext inner = child.beginTransaction();
            assertEquals("translator", inner.getUser().getUserName());
            child.rollBackAllActiveTransactions();
            return null;
        });
        assertEquals(1, logged("Transaction rolled back for translator"));
    }

    /** A commit that lands after the worker's commit test, while it waits for the runner to probe the context. */
    @Test(timeout = 20000)
    public void j66_aCommitDuringTheProbeIsNotTakenAsARollBack() throws InterruptedException {
        WSTransactionRunner runner = new WSTransactionRunner("admin", "wsadmin");
        // Holding the runner's monitor keeps the worker from probing the context. The sleep lets
        // it reach that wait, so the commit lands during the probe and must still count as a
        // commit.
        synchronized (runner) {
            WSContext c = runner.beginTransaction();
            Thread.sleep(200); // the worker has found no commit and waits for the runner's lock to probe
            runner.commitTransaction(c);
        }
        assertEquals(1, logged("Transaction committed for admin"));
        assertEquals(0, logged("Transaction rolled back for admin"));
    }

    @Test(timeout = 20000)
    public void j66_failedLoginGivesNoTransaction() {
        // A wrong password makes beginTransaction throw.
        WSRuntimeException e = assertThrows(WSRuntimeException.class, () -> new WSTransactionRunner("admin", "wrong").beginTransaction());
        assertEquals("No valid transaction information!", e.getMessage());
    }

    @Test(timeout = 20000)
    public void mend31_aFailedLoginLeavesNothingToCommitOrRollBack() {
        WSTransactionRunner runner = new WSTransactionRunner("admin", "wrong");
        assertThrows(WSRuntimeException.class, runner::beginTransaction);
        // After a failed begin, committing all and rolling back all must both return without
        // throwing.
        runner.commitAllActiveTransactions();
        runner.rollBackAllActiveTransactions();
    }
}
