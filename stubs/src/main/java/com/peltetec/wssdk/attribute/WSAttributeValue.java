// Stand-in for the host SDK's WSAttributeValue: a live view of one attribute of one object (see README: stubs/).
package com.peltetec.wssdk.attribute;

import host.Attributes;

public class WSAttributeValue {
    protected final Attributes owner;
    protected final WSAttributeDescriptor descriptor;

    public WSAttributeValue(Attributes owner, WSAttributeDescriptor descriptor) {
        this.owner = owner;
        this.descriptor = descriptor;
    }

    public WSAttributeDescriptor getDescriptor() { return descriptor; }

    /** The value as text, null when nothing is set. */
    public String getAttributeValue() { return owner.getString(descriptor.getName()); }

    protected Object raw() { return owner.getRaw(descriptor.getName()); }

    protected void store(Object value) { owner.setRaw(descriptor.getName(), value); }
}
