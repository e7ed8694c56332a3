// Stand-in for the host SDK's WSSelectorClauseComponent: a rule clause that selects host objects (see README: stubs/).
package com.peltetec.wssdk.component.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.rule.WSRule;

import java.util.Map;
import java.util.Set;

public abstract class WSSelectorClauseComponent {
    public abstract String getName();
    public abstract String getDescription();
    public abstract String getVersion();
    public abstract Set select(WSContext context, WSRule rule, Map parameters) throws WSClauseException;
    public abstract String getDescription(WSContext context);
    public abstract String getDisplayName(WSContext context);
    public abstract WSClauseParameterDescriptor[] getParameters();
    public abstract Class getSupportedClass();
}
