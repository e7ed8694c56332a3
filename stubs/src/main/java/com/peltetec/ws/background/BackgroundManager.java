// Stand-in for the host server's internal background job manager: records the job and runs it on its own thread (see README: stubs/).
package com.peltetec.ws.background;

import com.peltetec.ws.WSContext;
import host.Store;

public class BackgroundManager {
    private final WSContext context;

    public BackgroundManager(WSContext context) { this.context = context; }

    /** Records the job and runs it in the background with this context; returns the thread. */
    public Thread createBackgroundJob(String name, BackgroundProcess process, int priority) {
        Store.get().log("Background job: " + name);
        Store.get().backgroundJobs.add(name);
        Thread t = new Thread(() -> {
            try {
                process.execute(context);
            } catch (Exception e) {
                process.print("Background job " + name + " failed: " + e);
            }
        }, name);
        t.start();
        return t;
    }
}
