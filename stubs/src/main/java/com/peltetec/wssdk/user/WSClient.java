// Stand-in for the host SDK's WSClient: the customer a project is for (see README: stubs/).
package com.peltetec.wssdk.user;

import host.Entity;

public class WSClient extends Entity {
    public WSClient(int id, String name) { super(id, name); }
}
