// Stand-in for the host SDK's WSSelectorParameterDescriptor: a parameter chosen from a list (see README: stubs/).
package com.peltetec.wssdk.component.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;

public abstract class WSSelectorParameterDescriptor extends WSClauseParameterDescriptor {
    public WSSelectorParameterDescriptor() { super(false); }

    public WSSelectorParameterDescriptor(boolean optional) { super(optional); }

    public WSSelectorParameterDescriptor(WSClauseParameterValidator validator, boolean optional) { super(optional); }

    public WSClauseParameterDescriptorType getType() { return WSClauseParameterDescriptorType.SELECTOR; }

    public abstract WSClauseParameterValue[] getSelectionValues(WSContext context);
}
