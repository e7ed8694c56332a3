// Stand-in for the host SDK's WSAssetTask: a task on one source file and its target; every task is one (see README: stubs/).
package com.peltetec.wssdk.asset;

import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.issue.WSDependentIssue;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSWorkflow;
import com.peltetec.wssdk.workflow.WSTask;
import host.Store;

import java.util.ArrayList;
import java.util.List;

public class WSAssetTask extends WSTask {
    private final String targetPath;
    public final List<WSDependentIssue> issues = new ArrayList<>();

    public WSAssetTask(int id, WSProject project, WSWorkflow workflow, String sourcePath, String targetPath,
                       String currentStepName) {
        super(id, project, workflow, sourcePath, currentStepName);
        this.targetPath = targetPath;
    }

    public String getTargetPath() { return targetPath; }

    public WSNode getTargetAisNode() { return Store.get().node(targetPath); }

    /** The task's issues; only the open ones when openOnly. */
    public WSDependentIssue[] getIssues(boolean openOnly) {
        List<WSDependentIssue> ret = new ArrayList<>();
        for (WSDependentIssue i : issues) if (!openOnly || i.isOpen()) ret.add(i);
        return ret.toArray(new WSDependentIssue[0]);
    }
}
