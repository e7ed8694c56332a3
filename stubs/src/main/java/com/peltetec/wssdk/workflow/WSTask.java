// Stand-in for the host SDK's WSTask: a task moving through its workflow's steps (see README: stubs/).
package com.peltetec.wssdk.workflow;

import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.attribute.WSAttributeValue;
import com.peltetec.wssdk.user.WSUser;
import host.Attributes;
import host.Entity;
import host.Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WSTask extends Entity implements WSAttributable, WSObject {
    private final Attributes attributes = new Attributes(WSTask.class);
    private final WSProject project;
    private final WSWorkflow workflow;
    private final WSTaskStep[] steps;
    private final String sourcePath;
    private int current;
    private WSTaskStatus status;
    private Date dueDate;
    private WSTask parentTask;

    /** A task on the given workflow, at the step of the given name (null: not started). */
    public WSTask(int id, WSProject project, WSWorkflow workflow, String sourcePath, String currentStepName) {
        super(id, "Task " + id);
        this.project = project;
        this.workflow = workflow;
        this.sourcePath = sourcePath;
        WSWorkflowStep[] wsteps = workflow.getSteps();
        steps = new WSTaskStep[wsteps.length];
        for (int i = 0; i < wsteps.length; i++)
            steps[i] = wsteps[i].getType() == WSWorkflowStep.HUMAN ? new WSHumanTaskStep(wsteps[i]) : new WSTaskStep(wsteps[i]);
        moveTo(currentStepName);
        if (currentStepName == null) status = WSTaskStatus.NOT_STARTED;
    }

    /** Moves the task to the step of that name; null finishes it. */
    public void moveTo(String stepName) {
        current = -1;
        for (int i = 0; i < steps.length; i++) if (steps[i].getWorkflowStep().getName().equals(stepName)) current = i;
        status = current < 0 ? WSTaskStatus.COMPLETED : WSTaskStatus.ACTIVE;
    }

    public WSProject getProject() { return project; }
    public WSWorkflow getWorkflow() { return workflow; }
    public WSTaskStatus getTaskStatus() { return status; }
    public void setTaskStatus(WSTaskStatus status) { this.status = status; }
    public WSTaskStep[] getSteps() { return steps; }

    public WSHumanTaskStep[] getHumanSteps() {
        List<WSHumanTaskStep> human = new ArrayList<>();
        for (WSTaskStep s : steps) if (s instanceof WSHumanTaskStep) human.add((WSHumanTaskStep) s);
        return human.toArray(new WSHumanTaskStep[0]);
    }

    /** Null when the task is on no step. */
    public WSTaskStep getCurrentTaskStep() { return current < 0 ? null : steps[current]; }

    public void setClaimant(WSUser user) {
        if (getCurrentTaskStep() != null) getCurrentTaskStep().setCurrentClaimant(user);
    }

    public String getSourcePath() { return sourcePath; }
    public WSNode getSourceAisNode() { return Store.get().node(sourcePath); }
    public Date getDueDate() { return dueDate; }
    public void setDueDate(Date dueDate) { this.dueDate = dueDate; }
    public WSTask getParentTask() { return parentTask; }
    public void setParentTask(WSTask parentTask) { this.parentTask = parentTask; }

    public String getAttribute(String name) { return attributes.getAttribute(name); }
    public void setAttribute(String name, String value) { attributes.setAttribute(name, value); }
    public WSAttributeValue getAttributeValue(String name) { return attributes.getAttributeValue(name); }
}
