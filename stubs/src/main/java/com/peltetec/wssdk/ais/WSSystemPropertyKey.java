// Stand-in for the host SDK's WSSystemPropertyKey: keys of the host's own node properties (see README: stubs/).
package com.peltetec.wssdk.ais;

public final class WSSystemPropertyKey {
    public static final WSSystemPropertyKey FILTER_CONFIGURATION = new WSSystemPropertyKey("filter_configuration");

    private final String name;

    private WSSystemPropertyKey(String name) { this.name = name; }

    public String toString() { return name; }
}
