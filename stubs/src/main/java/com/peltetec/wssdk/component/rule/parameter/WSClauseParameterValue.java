// Stand-in for the host SDK's WSClauseParameterValue: a value chosen for a rule clause parameter (see README: stubs/).
package com.peltetec.wssdk.component.rule.parameter;

import com.peltetec.wssdk.WSContext;

import java.io.Serializable;

public interface WSClauseParameterValue extends Serializable {
    Object getValueObject();
    String getDisplayName(WSContext context);
}
