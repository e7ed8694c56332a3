// Stand-in for the host SDK's WSLinkActivityStatus (see README: stubs/).
package com.peltetec.wssdk.linkage;

public final class WSLinkActivityStatus {
    public static final WSLinkActivityStatus ACTIVE = new WSLinkActivityStatus();
    public static final WSLinkActivityStatus INACTIVE = new WSLinkActivityStatus();

    private WSLinkActivityStatus() { }
}
