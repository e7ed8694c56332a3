// Stand-in for the host SDK's WSIntegerClauseParameterValue (see README: stubs/).
package com.peltetec.wssdk.component.rule.parameter;

public interface WSIntegerClauseParameterValue extends WSClauseParameterValue {
    Integer getValue();
}
