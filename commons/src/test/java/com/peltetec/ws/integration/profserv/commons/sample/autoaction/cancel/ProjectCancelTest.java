/*
 * Drives the project-cancel automatic action on the two tasks of group 100 and checks both its
 * cluster lock file and its last-task callback. The cancel helper redirects System.out into a
 * buffer that lives for the whole test, so a test can see whether the callback printed. lockFile
 * rebuilds the lock path the action is expected to use, and tests create or age that file
 * beforehand to check waiting, expiry and release.
 */
package com.peltetec.ws.integration.profserv.commons.sample.autoaction.cancel;

import com.peltetec.wssdk.component.autoaction.WSActionResult;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.*;

/** J8/J94 as the host runs them on the tasks 1101 and 1102 of group 100. */
public class ProjectCancelTest {
    /**
     * Collects output across every cancel call in one test, so contains checks also see earlier
     * runs.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void setUp() { TestHost.fresh(); }

    private WSActionResult cancel(int taskId) {
        PrintStream before = System.out;
        // Redirects with autoflush on; the finally restores the old stream even when the action
        // throws, so later output is not swallowed.
        System.setOut(new PrintStream(out, true));
        try {
            return TestHost.asAdmin(ctx -> new TestProjectCancel().execute(ctx, new HashMap<String, String>(),
                    ctx.getWorkflowManager().getTask(taskId)));
        } finally {
            System.setOut(before);
        }
    }

    private static File lockFile() {
        // The name combines the hashCode of the action's display name with group id 100; if the
        // action builds its lock name differently, this path must change with it.
        return new File(Store.get().temporaryDirectory(), "cluster_lock_" + "Test Project Cancel".hashCode() + "_100.lock");
    }

    @Test
    public void j8_lastCancelledTaskOfGroupRunsCallback() {
        assertEquals("Done", cancel(1101).getValue());
        // The first cancel only marks its task as pendingCancel; the callback has to wait for the
        // last task of the group.
        assertEquals("true", Store.byId(Store.get().tasks, 1101).getAttribute("pendingCancel"));
        assertFalse(out.toString().contains("CANCELLED!!!"));
        assertEquals("Done", cancel(1102).getValue());
        assertTrue(out.toString().contains("CANCELLED!!! : 1102"));
        assertFalse(lockFile().exists());
    }

    @Test
    public void mend14_expiredLockFileIsReplaced() throws Exception {
        File lock = lockFile();
        Files.writeString(lock.toPath(), "another-node\n");
        // Backdates the file by 10 * 60 * 1000 = 600000 ms, ten minutes, so the action treats the
        // lock as expired.
        assertTrue(lock.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000));
        assertEquals("Done", cancel(1101).getValue());
        assertFalse(lock.exists());
    }

    @Test
    public void mend29_lockHeldByAnotherNodeIsWaitedFor() throws Exception {
        File lock = lockFile();
        Files.writeString(lock.toPath(), "another-node\n");
        WSActionResult[] result = new WSActionResult[1];
        // Runs in a background thread because the cancel is expected to block while the foreign
        // lock file exists.
        Thread t = new Thread(() -> result[0] = cancel(1101));
        t.start();
        // After up to one second, the file still holds the foreign content and the task is
        // unmarked, which shows the action is still waiting.
        t.join(1000);
        assertEquals("another-node\n", Files.readString(lock.toPath()));
        assertNull(Store.byId(Store.get().tasks, 1101).getAttribute("pendingCancel"));
        // Deleting the lock and interrupting the thread lets the waiting action go on; the join
        // then allows it up to ten seconds.
        assertTrue(lock.delete());
        t.interrupt();
        t.join(10000);
        assertEquals("Done", result[0].getValue());
        assertEquals("true", Store.byId(Store.get().tasks, 1101).getAttribute("pendingCancel"));
    }

    @Test
    public void mend45_lockIsReleasedWhenTheLastCancelFails() {
        // After this cancel, 1102 is the last open task, so the overridden callback below runs.
        cancel(1101);
        try {
            TestHost.asAdmin(ctx -> new TestProjectCancel() {
                // Throws from the last-cancel callback to check that the lock file is removed even
                // when the callback fails.
                public void executeOnLastCancel(com.peltetec.wssdk.WSContext c, com.peltetec.wssdk.asset.WSAssetTask t,
                        com.peltetec.wssdk.workflow.WSProject[] p) {
                    throw new IllegalStateException("failed");
                }
            }.execute(ctx, new HashMap<String, String>(), ctx.getWorkflowManager().getTask(1102)));
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(lockFile().exists());
    }
}
