// Stand-in for the host SDK's WSWorkflowManager: lookups in the store and step completion (see README: stubs/).
package com.peltetec.wssdk.workflow;

import host.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WSWorkflowManager {
    private final Store store = Store.get();

    public WSProject getProject(int id) { return Store.byId(store.projects, id); }
    public WSTask getTask(int id) { return Store.byId(store.tasks, id); }
    public WSProjectGroup getProjectGroup(int id) { return Store.byId(store.projectGroups, id); }
    public WSProjectType getProjectType(int id) { return Store.byId(store.projectTypes, id); }
    public WSProjectType getProjectType(String name) { return Store.byName(store.projectTypes, name); }
    public WSProjectType[] getProjectTypes() { return store.projectTypes.toArray(new WSProjectType[0]); }
    public WSWorkflow getWorkflow(int id) { return Store.byId(store.workflows, id); }
    public WSWorkflow getWorkflow(String name) { return Store.byName(store.workflows, name); }
    public WSWorkflow[] getWorkflows() { return store.workflows.toArray(new WSWorkflow[0]); }

    public WSProject[] getProjects(WSProjectStatus[] statuses) {
        List<WSProject> ret = new ArrayList<>();
        for (WSProject p : store.projects) if (Arrays.asList(statuses).contains(p.getProjectStatus())) ret.add(p);
        return ret.toArray(new WSProject[0]);
    }

    /** The action of every human step of every workflow, one per name. */
    public WSHumanAction[] getHumanActions() {
        Map<String, WSHumanAction> actions = new LinkedHashMap<>();
        for (WSWorkflow w : store.workflows)
            for (WSWorkflowStep s : w.getSteps())
                if (s.getType() == WSWorkflowStep.HUMAN) actions.putIfAbsent(s.getName(), new WSHumanAction(s.getName()));
        return actions.values().toArray(new WSHumanAction[0]);
    }

    public WSHumanAction getHumanAction(String name) {
        for (WSHumanAction a : getHumanActions()) if (a.getName().equals(name)) return a;
        return null;
    }

    /** Records the comment on each task's current step and moves the task along the transition. */
    public void completeCurrentTaskStep(WSTask[] tasks, WSWorkflowTransition transition, String comment) {
        for (WSTask t : tasks) {
            WSTaskStep step = t.getCurrentTaskStep();
            if (step == null) continue;
            step.setComment(comment);
            t.moveTo(transition.getTargetStepName());
            store.log("Task " + t.getId() + " completed step '" + step.getWorkflowStep().getName() + "' by '"
                    + transition.getName() + "'" + (comment == null ? "" : ": " + comment));
        }
    }
}
