// Stand-in for the host SDK's WSUserAttributeValue (see README: stubs/).
package com.peltetec.wssdk.attribute;

import host.Attributes;

public class WSUserAttributeValue extends WSAttributeValue {
    public WSUserAttributeValue(Attributes owner, WSAttributeDescriptor descriptor) { super(owner, descriptor); }

    public com.peltetec.wssdk.user.WSUser getValue() { return (com.peltetec.wssdk.user.WSUser) raw(); }

    public void setValue(com.peltetec.wssdk.user.WSUser value) { store(value); }
}
