// Stand-in for the host SDK's attribute descriptor: name, label, type and choices of an attribute (see README: stubs/).
package com.peltetec.wssdk.attribute;

public class WSAttributeDescriptor {
    private final String name;
    private final String externalName;
    private final WSAttributeDescriptorType type;
    private final boolean readOnly;
    private final String[] selectionValues;

    public WSAttributeDescriptor(String name, String externalName, WSAttributeDescriptorType type, boolean readOnly,
                                 String[] selectionValues) {
        this.name = name;
        this.externalName = externalName;
        this.type = type;
        this.readOnly = readOnly;
        this.selectionValues = selectionValues;
    }

    public String getName() { return name; }
    public String getExternalName() { return externalName; }
    public WSAttributeDescriptorType getDescriptorType() { return type; }
    public boolean isReadOnly() { return readOnly; }
    public String[] getSelectionValues() { return selectionValues; }
}
