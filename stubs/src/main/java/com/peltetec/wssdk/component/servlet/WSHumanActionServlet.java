// Stand-in for the host SDK's WSHumanActionServlet: a servlet for the tasks of a human step; the host sets the step's transitions (see README: stubs/).
package com.peltetec.wssdk.component.servlet;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.workflow.WSTask;
import com.peltetec.wssdk.workflow.WSWorkflowTransition;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WSHumanActionServlet {
    private WSWorkflowTransition[] transitions = new WSWorkflowTransition[0];

    public abstract boolean handle(WSContext context, WSTask[] tasks, HttpServletRequest request, HttpServletResponse response);
    public abstract String getName();
    public abstract String getDescription();
    public abstract String getVersion();

    public String[] getSupportedTransitionNames() { return null; }

    /** The transitions of the current step, set by the host before handle. */
    public WSWorkflowTransition[] getTransitions() { return transitions; }

    public void setTransitions(WSWorkflowTransition[] transitions) { this.transitions = transitions; }
}
