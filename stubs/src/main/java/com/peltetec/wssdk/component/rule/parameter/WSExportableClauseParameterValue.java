// Stand-in for the host SDK's WSExportableClauseParameterValue: a value naming a host object (see README: stubs/).
package com.peltetec.wssdk.component.rule.parameter;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSExportable;

public interface WSExportableClauseParameterValue extends WSClauseParameterValue {
    String getName(WSContext context);
    WSExportable getWSExportable(WSContext context);
}
