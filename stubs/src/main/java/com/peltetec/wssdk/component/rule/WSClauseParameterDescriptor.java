// Stand-in for the host SDK's WSClauseParameterDescriptor: describes one parameter of a rule clause (see README: stubs/).
package com.peltetec.wssdk.component.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;

public abstract class WSClauseParameterDescriptor {
    private final boolean optional;

    protected WSClauseParameterDescriptor(boolean optional) { this.optional = optional; }

    public boolean isOptional() { return optional; }

    public abstract WSClauseParameterDescriptorType getType();
    public abstract String getName();
    public abstract String getExternalName(WSContext context);
    public abstract String getInstructions(WSContext context);
    public abstract WSClauseParameterValue getDefaultValue();
}
