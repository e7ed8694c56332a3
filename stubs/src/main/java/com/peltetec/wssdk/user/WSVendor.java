// Stand-in for the host SDK's WSVendor (see README: stubs/).
package com.peltetec.wssdk.user;

import com.peltetec.wssdk.costmodel.WSCostModel;
import host.Entity;
import host.Store;

import java.util.ArrayList;
import java.util.List;

public class WSVendor extends Entity {
    public WSVendor(int id, String name) { super(id, name); }

    public WSUser[] getUsers() {
        List<WSUser> users = new ArrayList<>();
        for (WSUser u : Store.get().users) if (equals(u.getVendor())) users.add(u);
        return users.toArray(new WSUser[0]);
    }

    public WSCostModel[] getCostModels() {
        List<WSCostModel> models = new ArrayList<>();
        for (WSCostModel c : Store.get().costModels) if (equals(c.getVendor())) models.add(c);
        return models.toArray(new WSCostModel[0]);
    }
}
