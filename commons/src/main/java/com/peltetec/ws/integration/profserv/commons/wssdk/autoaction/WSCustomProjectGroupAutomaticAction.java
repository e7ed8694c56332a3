package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.component.autoaction.WSProjectGroupAutomaticAction;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTask;

import java.util.Map;

/**
 * Project Group Automatic Action that would convert WSTask[] to WSAssetTask[]
 */
public abstract class WSCustomProjectGroupAutomaticAction extends WSProjectGroupAutomaticAction {
    public WSActionResult execute(WSContext context, Map parameters, WSProject[] projects, WSTask[] tasks) {
        // Projects are passed on unchanged; only the tasks are converted to asset tasks. The
        // parameters map is dropped, so the WithParameters variant reads it before this runs.
        return execute(context, projects, WSAAUtils.getAssetTasks(tasks));
    }

    /**
     * This method should be implemented by Extender Module developer
     *
     * @param context WS Context of the operation
     * @param projects Array of Projects to perform operation on
     * @param tasks Array of Asset Tasks to perform operation on
     *
     * @return Result of the operation
     */
    public abstract WSActionResult execute(WSContext context, WSProject[] projects, WSAssetTask[] tasks);
}
