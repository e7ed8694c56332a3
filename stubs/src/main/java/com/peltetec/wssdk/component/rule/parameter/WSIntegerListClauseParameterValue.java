// Stand-in for the host SDK's WSIntegerListClauseParameterValue (see README: stubs/).
package com.peltetec.wssdk.component.rule.parameter;

public interface WSIntegerListClauseParameterValue extends WSListClauseParameterValue {
    Integer[] getIntegerValues();
    void setIntegerValues(Integer[] values);
}
