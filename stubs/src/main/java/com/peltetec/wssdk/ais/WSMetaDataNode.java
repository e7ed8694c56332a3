// Stand-in for the host SDK's WSMetaDataNode: the properties of an AIS path (see README: stubs/).
package com.peltetec.wssdk.ais;

import host.Store;

public class WSMetaDataNode {
    private final String path;

    public WSMetaDataNode(String path) { this.path = path; }

    public void setProperty(WSSystemPropertyKey key, Object value) throws WSAisException {
        Store.get().nodeProperties(path).put(key.toString(), value);
    }

    public Object getProperty(WSSystemPropertyKey key) { return Store.get().nodeProperties(path).get(key.toString()); }
}
