// Stand-in for the host SDK's WSAisManager: nodes of the host's AIS folder (see README: stubs/).
package com.peltetec.wssdk.ais;

import host.Store;

public class WSAisManager {
    /** The node at that path, null when no file or folder is there. */
    public WSNode getNode(String path) throws WSAisException {
        WSNode node = new WSNode(Store.normalize(path));
        return node.getFile() == null ? null : node;
    }

    public WSMetaDataNode getMetaDataNode(String path) throws WSAisException {
        return new WSMetaDataNode(Store.normalize(path));
    }
}
