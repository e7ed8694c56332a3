package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.component.autoaction.WSTaskAutomaticAction;
import com.peltetec.wssdk.workflow.WSTask;

import java.util.Map;

/**
 * Task Automatic Action that would convert WSTask objects to WSAssetTask
 */
public abstract class WSCustomTaskAutomaticAction extends WSTaskAutomaticAction {
    public WSActionResult execute(WSContext context, Map parameters, WSTask task) {
        // The single task is converted to an asset task, and the parameters map is not passed on.
        // The WithParameters variant reads the map before this runs.
        return execute(context, WSAAUtils.getAssetTask(task));
    }

    /**
     * This method should be implemented by Extender Module developer
     * @param context WS Context of the operation
     * @param task Asset Task to perform operation on
     * @return Result of the operation
     */
    public abstract WSActionResult execute(WSContext context, WSAssetTask task);
}
