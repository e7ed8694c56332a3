// Stand-in for the host SDK's WSTaskStep: one task's pass through a workflow step (see README: stubs/).
package com.peltetec.wssdk.workflow;

import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;

public class WSTaskStep {
    private final WSWorkflowStep workflowStep;
    private WSUser currentClaimant;
    private String comment;
    private WSUser[] userAssignees = new WSUser[0];
    private WSRole[] roleAssignees = new WSRole[0];

    public WSTaskStep(WSWorkflowStep workflowStep) { this.workflowStep = workflowStep; }

    public WSWorkflowStep getWorkflowStep() { return workflowStep; }

    /** Null when unclaimed. */
    public WSUser getCurrentClaimant() { return currentClaimant; }

    public void setCurrentClaimant(WSUser user) { this.currentClaimant = user; }

    public WSUser[] getUserAssignees() { return userAssignees; }

    public void setUserAssignees(WSUser[] users) { this.userAssignees = users; }

    public WSRole[] getRoleAssignees() { return roleAssignees; }

    public void setRoleAssignees(WSRole[] roles) { this.roleAssignees = roles; }

    /** The comment given when the step was completed. */
    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }
}
