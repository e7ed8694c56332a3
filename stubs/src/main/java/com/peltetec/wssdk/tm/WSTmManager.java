// Stand-in for the host SDK's WSTmManager (see README: stubs/).
package com.peltetec.wssdk.tm;

import host.Store;

public class WSTmManager {
    public WSTm getTm(int id) { return Store.byId(Store.get().tms, id); }
    public WSTm getTm(String name) { return Store.byName(Store.get().tms, name); }
    public WSTm[] getAllTms() { return Store.get().tms.toArray(new WSTm[0]); }
    public WSTm[] getAllTms(boolean includeDisabled) { return getAllTms(); }
}
