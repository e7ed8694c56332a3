/*
 * Sample subclass of the group-cancel action that prints the ID of the last task to standard
 * output once the whole group is marked.
 */
package com.peltetec.ws.integration.profserv.commons.sample.autoaction.cancel;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.workflow.WSProject;

public class TestProjectCancel extends AbstractProjectCancel {
    protected boolean onlyAllCancelled() {
        return true;
    }

    /**
     * Receives the task whose execution found every other task already marked.
     */
    public void executeOnLastCancel(WSContext context, WSAssetTask lastTask, WSProject[] p) {
        // last task, so put action here
        System.out.println("CANCELLED!!! : " + lastTask.getId());
    }

    public String getName() {
        return "Test Project Cancel";
    }

    public String getDescription() {
        return "Test Project Cancel";
    }
}
