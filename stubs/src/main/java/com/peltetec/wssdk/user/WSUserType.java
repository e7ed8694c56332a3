// Stand-in for the host SDK's WSUserType (see README: stubs/).
package com.peltetec.wssdk.user;

public class WSUserType {
    private final String name;

    public WSUserType(String name) { this.name = name; }

    public String getName() { return name; }

    public String toString() { return name; }
}
