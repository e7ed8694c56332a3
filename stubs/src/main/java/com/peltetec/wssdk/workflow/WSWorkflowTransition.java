// Stand-in for the host SDK's WSWorkflowTransition: a named way out of a step (see README: stubs/).
package com.peltetec.wssdk.workflow;

public class WSWorkflowTransition {
    private final String name;
    private final String targetStepName;

    /** @param targetStepName the step the transition leads to; null finishes the task */
    public WSWorkflowTransition(String name, String targetStepName) {
        this.name = name;
        this.targetStepName = targetStepName;
    }

    public String getName() { return name; }

    public String getTargetStepName() { return targetStepName; }

    public String toString() { return name; }
}
