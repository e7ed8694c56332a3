package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.component.autoaction.WSProjectAutomaticAction;
import com.peltetec.wssdk.workflow.WSTask;

import java.util.Map;

/**
 * Project Automatic Action that would convert WSTask[] to WSAssetTask[]
 */
public abstract class WSCustomProjectAutomaticAction extends WSProjectAutomaticAction {
    /**
     * The parameters map is not passed on. Subclasses that need parameters extend the
     * WithParameters variant, which reads them before this runs.
     */
    public WSActionResult execute(WSContext context, Map parameters, WSTask[] tasks) {
        return execute(context, WSAAUtils.getAssetTasks(tasks));
    }

    /**
     * This method should be implemented by Extender Module developer
     * @param context WS Context of the operation
     * @param tasks Asset Tasks to perform operation on
     * @return Result of the operation
     */
    public abstract WSActionResult execute(WSContext context, WSAssetTask[] tasks);
}
