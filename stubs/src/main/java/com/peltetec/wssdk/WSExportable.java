// Stand-in for the host SDK's WSExportable: a named object a rule can refer to (see README: stubs/).
package com.peltetec.wssdk;

public interface WSExportable {
    String getName();
}
