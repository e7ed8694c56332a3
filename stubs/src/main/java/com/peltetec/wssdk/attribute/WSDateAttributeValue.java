// Stand-in for the host SDK's WSDateAttributeValue (see README: stubs/).
package com.peltetec.wssdk.attribute;

import host.Attributes;

public class WSDateAttributeValue extends WSAttributeValue {
    public WSDateAttributeValue(Attributes owner, WSAttributeDescriptor descriptor) { super(owner, descriptor); }

    public java.util.Date getValue() { return (java.util.Date) raw(); }

    public void setValue(java.util.Date value) { store(value); }
}
