// Stand-in for the host server's internal service locator (see README: stubs/).
package com.peltetec.ws.background;

import com.peltetec.ws.WSContext;

public class ServiceLocator {
    private final WSContext context;

    public ServiceLocator(WSContext context) { this.context = context; }

    public BackgroundManager getBackgroundManager() { return new BackgroundManager(context); }
}
