// Stand-in for the host SDK's workflow step: name, id, type (3 = human) and transitions (see README: stubs/).
package com.peltetec.wssdk.workflow;

import host.Entity;

public class WSWorkflowStep extends Entity {
    public static final int HUMAN = 3;
    public static final int AUTOMATIC = 1;
    private final int type;
    private final WSWorkflowTransition[] transitions;

    public WSWorkflowStep(int id, String name, int type, WSWorkflowTransition[] transitions) {
        super(id, name);
        this.type = type;
        this.transitions = transitions;
    }

    public int getType() { return type; }

    public WSWorkflowTransition[] getTransitions() { return transitions; }
}
