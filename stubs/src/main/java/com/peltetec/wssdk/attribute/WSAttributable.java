// Stand-in for the host SDK's WSAttributable: an object that holds attributes (see README: stubs/).
package com.peltetec.wssdk.attribute;

public interface WSAttributable {
    String getAttribute(String name);
    void setAttribute(String name, String value);
    WSAttributeValue getAttributeValue(String name);
}
