// Stand-in for the host SDK's WSAttributeDescriptorType: the kinds of attribute, compared with == (see README: stubs/).
package com.peltetec.wssdk.attribute;

public final class WSAttributeDescriptorType {
    public static final WSAttributeDescriptorType TEXT_TYPE = new WSAttributeDescriptorType("text");
    public static final WSAttributeDescriptorType TEXT_AREA_TYPE = new WSAttributeDescriptorType("textarea");
    public static final WSAttributeDescriptorType SELECT_TYPE = new WSAttributeDescriptorType("select");
    public static final WSAttributeDescriptorType BOOLEAN_TYPE = new WSAttributeDescriptorType("boolean");
    public static final WSAttributeDescriptorType DATE_TYPE = new WSAttributeDescriptorType("date");
    public static final WSAttributeDescriptorType USER_TYPE = new WSAttributeDescriptorType("user");
    public static final WSAttributeDescriptorType INTEGER_TYPE = new WSAttributeDescriptorType("integer");
    public static final WSAttributeDescriptorType FILE_TYPE = new WSAttributeDescriptorType("file");
    private static final WSAttributeDescriptorType[] ALL = {TEXT_TYPE, TEXT_AREA_TYPE, SELECT_TYPE, BOOLEAN_TYPE,
            DATE_TYPE, USER_TYPE, INTEGER_TYPE, FILE_TYPE};

    private final String name;

    private WSAttributeDescriptorType(String name) { this.name = name; }

    /** The type of the given name (as written in the host's data file). */
    public static WSAttributeDescriptorType forName(String name) {
        for (WSAttributeDescriptorType t : ALL) if (t.name.equalsIgnoreCase(name)) return t;
        throw new IllegalArgumentException("Unknown attribute type " + name);
    }

    public String toString() { return name; }
}
