// Stand-in for the host server's internal BackgroundProcess: work the background manager runs (see README: stubs/).
package com.peltetec.ws.background;

import com.peltetec.ws.WSContext;
import host.Store;

public abstract class BackgroundProcess {
    public abstract boolean execute(WSContext context) throws Exception;

    /** Prints to the host's log. */
    public void print(String text) { Store.get().log(text); }
}
