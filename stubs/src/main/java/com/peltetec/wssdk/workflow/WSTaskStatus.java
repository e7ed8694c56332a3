// Stand-in for the host SDK's WSTaskStatus: singletons compared with == (see README: stubs/).
package com.peltetec.wssdk.workflow;

public final class WSTaskStatus {
    public static final WSTaskStatus ACTIVE = new WSTaskStatus("Active");
    public static final WSTaskStatus NOT_STARTED = new WSTaskStatus("Not started");
    public static final WSTaskStatus CANCELLED = new WSTaskStatus("Cancelled");
    public static final WSTaskStatus COMPLETED = new WSTaskStatus("Completed");

    private final String name;

    private WSTaskStatus(String name) { this.name = name; }

    public String toString() { return name; }
}
