// Stand-in for the host SDK's WSAisEventType: what happened to an AIS node (see README: stubs/).
package com.peltetec.wssdk.component.trigger;

public final class WSAisEventType {
    public static final WSAisEventType CONTENT_CHANGED = new WSAisEventType("content_changed");

    private final String name;

    private WSAisEventType(String name) { this.name = name; }

    public String toString() { return name; }
}
