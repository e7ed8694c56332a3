// Stand-in for the host SDK's WSClauseParameterValueFactory: plain string and list values (see README: stubs/).
package com.peltetec.wssdk.component.rule.parameter;

import com.peltetec.wssdk.WSContext;

public class WSClauseParameterValueFactory {
    public static WSClauseParameterValue createStringClauseParameterValue(final String value) {
        return new WSClauseParameterValue() {
            public Object getValueObject() { return value; }
            public String getDisplayName(WSContext context) { return value; }
            public String toString() { return value; }
        };
    }

    public static WSListClauseParameterValue createStringListClauseParameterValue(final WSClauseParameterValue[] initial) {
        return new WSListClauseParameterValue() {
            private WSClauseParameterValue[] values = initial == null ? new WSClauseParameterValue[0] : initial;
            public WSClauseParameterValue[] getValues() { return values; }
            public void setValues(WSClauseParameterValue[] v) { values = v; }
            public Object getValueObject() { return values; }
            public String getDisplayName(WSContext context) {
                StringBuilder b = new StringBuilder();
                for (WSClauseParameterValue v : values) b.append(b.length() > 0 ? ", " : "").append(v.getDisplayName(context));
                return b.toString();
            }
        };
    }
}
