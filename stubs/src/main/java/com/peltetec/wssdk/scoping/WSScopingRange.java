// Stand-in for the host SDK's scoping range: a band of fuzzy match scores (see README: stubs/).
package com.peltetec.wssdk.scoping;

public class WSScopingRange {
    private final String name;

    public WSScopingRange(String name) { this.name = name; }

    public String getName() { return name; }
}
