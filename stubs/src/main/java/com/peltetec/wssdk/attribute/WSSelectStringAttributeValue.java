// Stand-in for the host SDK's WSSelectStringAttributeValue (see README: stubs/).
package com.peltetec.wssdk.attribute;

import host.Attributes;

public class WSSelectStringAttributeValue extends WSAttributeValue {
    public WSSelectStringAttributeValue(Attributes owner, WSAttributeDescriptor descriptor) { super(owner, descriptor); }

    public String getValue() { return (String) raw(); }

    public void setValue(String value) { store(value); }
}
