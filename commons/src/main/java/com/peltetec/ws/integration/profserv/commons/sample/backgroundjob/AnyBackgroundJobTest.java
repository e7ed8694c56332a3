/*
 * Runs as the admin user and queues one background job whose process prints the server version.
 * main turns the SDK context into the core context to reach the background manager. It then
 * registers a JustPrintSomethingInTheBackgroundTest instance under a name made unique by the
 * current time in milliseconds.
 */
package com.peltetec.ws.integration.profserv.commons.sample.backgroundjob;

import com.peltetec.ws.background.BackgroundManager;
import com.peltetec.ws.background.BackgroundProcess;
import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import com.peltetec.wssdk.WSRunnable;

public class AnyBackgroundJobTest {
    public static void main(String[] args) {
        WSContextManager.runAsUser("admin", "<password>", new WSRunnable() {
            public boolean run(WSContext context) {
                try {
                    // The cast assumes the SDK context given to the runnable is a WSContextImp,
                    // because the background manager is reached here through the core context's
                    // service locator.
                    com.peltetec.ws.WSContext coreContext = ((WSContextImp) context).getWsContext();
                    BackgroundManager coreBackgroundManager = coreContext.getServiceLocator().getBackgroundManager();
                    coreBackgroundManager.createBackgroundJob("Test: appleTest2-" + System.currentTimeMillis(), new JustPrintSomethingInTheBackgroundTest(), 1);
                    return true;
                } catch (Exception e) {
                    // Both checked exceptions and any other throwable are wrapped in a
                    // RuntimeException, so a failure to queue the job ends main with an unchecked
                    // error.
                    throw new RuntimeException(e);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public static class JustPrintSomethingInTheBackgroundTest extends BackgroundProcess {
        /**
         * Wraps the core context it receives back into an SDK context to read the version, then
         * writes it both to standard output and through the inherited print method.
         */
        public boolean execute(com.peltetec.ws.WSContext context) throws Exception {
            WSContext sdkContext = new WSContextImp(context);
            System.out.println("verison=" + sdkContext.getWorldServerVersion());
            print("wsLogBacklog=" + sdkContext.getWorldServerVersion());
            return true;
        }
    }
}
