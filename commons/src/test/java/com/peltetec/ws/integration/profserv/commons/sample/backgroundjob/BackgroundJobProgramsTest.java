package com.peltetec.ws.integration.profserv.commons.sample.backgroundjob;

import host.Store;
import org.junit.Test;
import testsupport.Console;
import testsupport.TestHost;

import static org.junit.Assert.*;

/** J33, J34: the background-job sample programs, run against the store of the host.data setting. */
public class BackgroundJobProgramsTest {
    @Test
    public void j33_mainQueuesAJobThatPrintsTheServerVersion() throws Exception {
        Store store = TestHost.fresh();
        // the program logs in with a placeholder password: there is no built-in one, so the admin is given it
        store.user(1).setPassword("<password>");
        String out = Console.out(() -> {
            AnyBackgroundJobTest.main(new String[0]);
            String job = store.backgroundJobs.get(0);
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(job)) t.join(10000);
        });
        assertTrue(store.backgroundJobs.get(0).startsWith("Test: appleTest2-"));
        assertTrue(out, out.contains("verison=" + Store.VERSION + "\n"));
        assertTrue(store.log.contains("wsLogBacklog=" + Store.VERSION));
    }

    @Test
    public void j34_mainDoesNothing() {
        WSImportPiggyBack.main(new String[0]);
    }
}
