// Stand-in for the host SDK's WSLinkManager (see README: stubs/).
package com.peltetec.wssdk.linkage;

import com.peltetec.wssdk.ais.WSNode;
import host.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WSLinkManager {
    /** Links whose source is the node (EXPLICIT) or one of its ancestors (INHERITED), filtered on both lists. */
    public WSLink[] getLinksBySource(WSNode node, WSLinkActivityStatus[] activity, WSLinkInheritanceStatus[] inheritance) {
        List<WSLink> ret = new ArrayList<>();
        String path = node.getPath();
        for (WSLink l : Store.get().links) {
            WSLinkActivityStatus a = l.isActive() ? WSLinkActivityStatus.ACTIVE : WSLinkActivityStatus.INACTIVE;
            WSLinkInheritanceStatus i = path.equals(l.getSourcePath()) ? WSLinkInheritanceStatus.EXPLICIT
                    : path.startsWith(l.getSourcePath() + "/") ? WSLinkInheritanceStatus.INHERITED : null;
            if (i != null && Arrays.asList(activity).contains(a) && Arrays.asList(inheritance).contains(i)) ret.add(l);
        }
        return ret.toArray(new WSLink[0]);
    }

    /** Links whose target folder holds the path. */
    public WSLink[] getAllLinksByTarget(String path) {
        List<WSLink> ret = new ArrayList<>();
        for (WSLink l : Store.get().links) if (path.startsWith(l.getTargetPath())) ret.add(l);
        return ret.toArray(new WSLink[0]);
    }
}
