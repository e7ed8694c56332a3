// Stand-in for the host SDK's WSWorkgroup (see README: stubs/).
package com.peltetec.wssdk.user;

import host.Entity;
import host.Store;

import java.util.ArrayList;
import java.util.List;

public class WSWorkgroup extends Entity {
    public WSWorkgroup(int id, String name) { super(id, name); }

    public WSUser[] getUsers() {
        List<WSUser> users = new ArrayList<>();
        for (WSUser u : Store.get().users) for (WSWorkgroup w : u.getWorkgroups()) if (w.equals(this)) users.add(u);
        return users.toArray(new WSUser[0]);
    }
}
