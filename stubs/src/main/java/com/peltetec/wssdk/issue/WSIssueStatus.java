// Stand-in for the host SDK's WSIssueStatus: singletons compared with == (see README: stubs/).
package com.peltetec.wssdk.issue;

public final class WSIssueStatus {
    public static final WSIssueStatus OPEN = new WSIssueStatus("Open");
    public static final WSIssueStatus CLOSED = new WSIssueStatus("Closed");

    private final String name;

    private WSIssueStatus(String name) { this.name = name; }

    public static WSIssueStatus forName(String name) { return CLOSED.name.equalsIgnoreCase(name) ? CLOSED : OPEN; }

    public String toString() { return name; }
}
