// Stand-in for the host SDK's WSRole (see README: stubs/).
package com.peltetec.wssdk.user;

import host.Entity;

public class WSRole extends Entity {
    public WSRole(int id, String name) { super(id, name); }
}
