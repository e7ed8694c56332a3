// Stand-in for the host SDK's WSClauseParameterDescriptorFactory: selectors over fixed strings (see README: stubs/).
package com.peltetec.wssdk.component.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValueFactory;

public class WSClauseParameterDescriptorFactory {
    public static WSClauseParameterDescriptor createSelectorParameterDescriptor(final String name, final String displayName,
            final String instructions, boolean optional, final boolean multiSelect, final String[] choices) {
        return new WSSelectorParameterDescriptor(optional) {
            public WSClauseParameterDescriptorType getType() {
                return multiSelect ? WSClauseParameterDescriptorType.MULTI_SELECTOR : WSClauseParameterDescriptorType.SELECTOR;
            }
            public String getName() { return name; }
            public String getExternalName(WSContext context) { return displayName; }
            public String getInstructions(WSContext context) { return instructions; }
            public WSClauseParameterValue getDefaultValue() {
                return multiSelect ? WSClauseParameterValueFactory.createStringListClauseParameterValue(null)
                        : WSClauseParameterValueFactory.createStringClauseParameterValue(null);
            }
            public WSClauseParameterValue[] getSelectionValues(WSContext context) {
                WSClauseParameterValue[] values = new WSClauseParameterValue[choices.length];
                for (int i = 0; i < choices.length; i++) values[i] = WSClauseParameterValueFactory.createStringClauseParameterValue(choices[i]);
                return values;
            }
        };
    }
}
