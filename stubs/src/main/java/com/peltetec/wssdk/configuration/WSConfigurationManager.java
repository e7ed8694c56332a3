// Stand-in for the host SDK's configuration manager (see README: stubs/).
package com.peltetec.wssdk.configuration;

import host.Store;

import java.io.File;

public class WSConfigurationManager {
    public File getTemporaryDirectory() { return Store.get().temporaryDirectory(); }
}
