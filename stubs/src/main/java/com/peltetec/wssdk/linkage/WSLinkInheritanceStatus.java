// Stand-in for the host SDK's WSLinkInheritanceStatus: whether a link is on the node itself or on an ancestor (see README: stubs/).
package com.peltetec.wssdk.linkage;

public final class WSLinkInheritanceStatus {
    public static final WSLinkInheritanceStatus EXPLICIT = new WSLinkInheritanceStatus();
    public static final WSLinkInheritanceStatus INHERITED = new WSLinkInheritanceStatus();

    private WSLinkInheritanceStatus() { }
}
