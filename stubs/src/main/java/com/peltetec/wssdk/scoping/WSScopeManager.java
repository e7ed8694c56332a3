// Stand-in for the host SDK's WSScopeManager (see README: stubs/).
package com.peltetec.wssdk.scoping;

import host.Store;

public class WSScopeManager {
    /** The first scoping configuration of the host. */
    public WSScopingConfiguration getDefaultScopingConfiguration() { return Store.get().scopingConfigurations.get(0); }
}
