// Stand-in for the host SDK's WSProjectStatus: singletons compared with == (see README: stubs/).
package com.peltetec.wssdk.workflow;

public final class WSProjectStatus {
    public static final WSProjectStatus ACTIVE = new WSProjectStatus("Active");
    public static final WSProjectStatus CANCELLED = new WSProjectStatus("Cancelled");
    public static final WSProjectStatus COMPLETED = new WSProjectStatus("Completed");
    public static final WSProjectStatus NOT_STARTED = new WSProjectStatus("Not started");
    public static final WSProjectStatus PARTIALLY_COMPLETED = new WSProjectStatus("Partially completed");

    private final String name;

    private WSProjectStatus(String name) { this.name = name; }

    public String toString() { return name; }
}
