// Stand-in for the host SDK's WSParameterFactory (see README: stubs/).
package com.peltetec.wssdk.component;

public class WSParameterFactory {
    /** A text parameter; the default may be null. */
    public static WSParameter createStringParameter(String name, String displayName, String defaultValue) {
        return new WSParameter(name, displayName, defaultValue);
    }
}
