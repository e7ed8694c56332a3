// Stand-in for the host SDK's WSProjectType (see README: stubs/).
package com.peltetec.wssdk.workflow;

import com.peltetec.wssdk.WSExportable;
import host.Entity;

public class WSProjectType extends Entity implements WSExportable {
    public WSProjectType(int id, String name) { super(id, name); }
}
