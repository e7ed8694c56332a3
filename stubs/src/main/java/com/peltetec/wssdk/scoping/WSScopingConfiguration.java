// Stand-in for the host SDK's WSScopingConfiguration: how the host counts words by match range (see README: stubs/).
package com.peltetec.wssdk.scoping;

import host.Entity;

public class WSScopingConfiguration extends Entity {
    private final WSScopingRange[] ranges;

    public WSScopingConfiguration(int id, String name, WSScopingRange[] ranges) {
        super(id, name);
        this.ranges = ranges;
    }

    public WSScopingRange[] getRanges(boolean includeAll) { return ranges; }
}
