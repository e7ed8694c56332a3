// Stand-in for the host SDK's WSObject: anything with an id (see README: stubs/).
package com.peltetec.wssdk;

public interface WSObject {
    int getId();
    String getDisplayString();
}
