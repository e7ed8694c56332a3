// Stand-in for the host SDK's WSBooleanAttributeValue (see README: stubs/).
package com.peltetec.wssdk.attribute;

import host.Attributes;

public class WSBooleanAttributeValue extends WSAttributeValue {
    public WSBooleanAttributeValue(Attributes owner, WSAttributeDescriptor descriptor) { super(owner, descriptor); }

    public Boolean getValue() { return (Boolean) raw(); }

    public void setValue(Boolean value) { store(value); }
}
