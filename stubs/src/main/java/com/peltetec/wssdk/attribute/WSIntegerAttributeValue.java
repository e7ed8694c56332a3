// Stand-in for the host SDK's WSIntegerAttributeValue (see README: stubs/).
package com.peltetec.wssdk.attribute;

import host.Attributes;

public class WSIntegerAttributeValue extends WSAttributeValue {
    public WSIntegerAttributeValue(Attributes owner, WSAttributeDescriptor descriptor) { super(owner, descriptor); }

    public Integer getValue() { return (Integer) raw(); }

    public void setValue(Integer value) { store(value); }
}
