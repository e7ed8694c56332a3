// Stand-in for the host SDK's WSIssueSeverity (see README: stubs/).
package com.peltetec.wssdk.issue;

public class WSIssueSeverity {
    private final String name;

    public WSIssueSeverity(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean equals(Object o) { return o instanceof WSIssueSeverity && ((WSIssueSeverity) o).name.equals(name); }

    public int hashCode() { return name.hashCode(); }

    public String toString() { return name; }
}
