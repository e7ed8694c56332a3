// Stand-in for the host SDK's WSTaskAutomaticAction: an automatic action run at an automatic workflow step (see README: stubs/).
package com.peltetec.wssdk.component.autoaction;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.WSParameter;
import com.peltetec.wssdk.workflow.WSTask;

import java.util.Map;

public abstract class WSTaskAutomaticAction {
    public abstract WSActionResult execute(WSContext context, Map parameters, WSTask task);
    public abstract String[] getReturns();
    public abstract String getName();
    public abstract String getDescription();

    public String getVersion() { return "1.0"; }

    public WSParameter[] getParameters() { return new WSParameter[0]; }
}
