// Stand-in for the host SDK's WSListClauseParameterValue (see README: stubs/).
package com.peltetec.wssdk.component.rule.parameter;

public interface WSListClauseParameterValue extends WSClauseParameterValue {
    WSClauseParameterValue[] getValues();
    void setValues(WSClauseParameterValue[] values);
}
