// Stand-in for the host SDK's WSRunnable: work run in a transaction (see README: stubs/).
package com.peltetec.wssdk;

public interface WSRunnable {
    boolean run(WSContext context);
}
