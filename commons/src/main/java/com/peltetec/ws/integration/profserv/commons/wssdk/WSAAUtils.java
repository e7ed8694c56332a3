package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.workflow.WSTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Asset task utilities: picks the asset tasks out of plain workflow tasks
 */
public class WSAAUtils {

    /**
     * The asset tasks among the given tasks, in the same order; other tasks are left out.
     *
     * @param tasks the tasks, may be null
     * @return a WSAssetTask array, empty when tasks is null; never null
     */
    public static WSAssetTask[] getAssetTasks(WSTask[] tasks) {
        List<WSAssetTask> assetTasks = new ArrayList<WSAssetTask>();
        if (tasks != null) {
            for (int x = 0; x < tasks.length; x++) {
                if (tasks[x] instanceof WSAssetTask) {
                    assetTasks.add((WSAssetTask) tasks[x]);
                }
            }
        }
        return assetTasks.toArray(new WSAssetTask[assetTasks.size()]);
    }

    /**
     * The task as an asset task.
     *
     * @param task the task, may be null
     * @return the same task, or null when it is null or not an asset task
     */
    public static WSAssetTask getAssetTask(WSTask task) {
        return task instanceof WSAssetTask ? (WSAssetTask) task : null;
    }
}
