// Stand-in for the host SDK's WSAttributeManager (see README: stubs/).
package com.peltetec.wssdk.attribute;

import host.Store;

public class WSAttributeManager {
    /** The names of the attributes defined for that SDK type. */
    public String[] getAttributeNames(Class objectType) {
        return Store.get().attributeDescriptors(objectType).keySet().toArray(new String[0]);
    }
}
