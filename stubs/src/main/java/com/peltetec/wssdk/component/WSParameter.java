// Stand-in for the host SDK's WSParameter: a parameter an automatic action asks for (see README: stubs/).
package com.peltetec.wssdk.component;

public class WSParameter {
    private final String name;
    private final String displayName;
    private final String defaultValue;

    public WSParameter(String name, String displayName, String defaultValue) {
        this.name = name;
        this.displayName = displayName;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getDefaultValue() { return defaultValue; }
}
