// Stand-in for the host SDK's WSWorkflow: an ordered list of steps (see README: stubs/).
package com.peltetec.wssdk.workflow;

import host.Entity;

public class WSWorkflow extends Entity {
    private final WSWorkflowStep[] steps;

    public WSWorkflow(int id, String name, WSWorkflowStep[] steps) {
        super(id, name);
        this.steps = steps;
    }

    public WSWorkflowStep[] getSteps() { return steps; }
}
