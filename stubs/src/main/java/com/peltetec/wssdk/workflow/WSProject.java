// Stand-in for the host SDK's WSProject: one target locale of a project group (see README: stubs/).
package com.peltetec.wssdk.workflow;

import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.attribute.WSAttributeValue;
import com.peltetec.wssdk.costmodel.WSCostModel;
import com.peltetec.wssdk.scoping.WSScopingConfiguration;
import com.peltetec.wssdk.user.WSClient;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSUser;
import host.Attributes;
import host.Entity;
import host.Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WSProject extends Entity implements WSAttributable {
    private final Attributes attributes = new Attributes(WSProject.class);
    private final WSProjectGroup projectGroup;
    private final WSLocale sourceLocale;
    private final WSLocale targetLocale;
    private WSProjectStatus status = WSProjectStatus.ACTIVE;
    private WSCostModel costModel;
    private Date dueDate;

    public WSProject(int id, WSProjectGroup projectGroup, WSLocale sourceLocale, WSLocale targetLocale) {
        super(id, projectGroup.getName() + " (" + targetLocale.getName() + ")");
        this.projectGroup = projectGroup;
        this.sourceLocale = sourceLocale;
        this.targetLocale = targetLocale;
    }

    public WSProjectGroup getProjectGroup() { return projectGroup; }
    public WSProjectType getProjectType() { return ((host.ProjectGroup) projectGroup).getProjectType(); }
    public String getDescription() { return ((host.ProjectGroup) projectGroup).getDescription(); }
    public Date getCreationDate() { return ((host.ProjectGroup) projectGroup).getCreationDate(); }
    public WSUser getCreator() { return ((host.ProjectGroup) projectGroup).getCreator(); }
    public WSClient getClient() { return ((host.ProjectGroup) projectGroup).getClient(); }
    public WSLocale getSourceLocale() { return sourceLocale; }
    public WSLocale getTargetLocale() { return targetLocale; }
    public WSLocale getLocale() { return targetLocale; }
    public WSProjectStatus getProjectStatus() { return status; }
    public void setProjectStatus(WSProjectStatus status) { this.status = status; }
    public WSCostModel getCostModel() { return costModel; }
    public void setCostModel(WSCostModel costModel) { this.costModel = costModel; }

    /** The cost model's scoping configuration, else the host's default. */
    public WSScopingConfiguration getScopingConfiguration() {
        return costModel != null ? costModel.getScopingConfiguration() : Store.get().scopingConfigurations.get(0);
    }
    public Date getDueDate() { return dueDate; }
    public void setDueDate(Date dueDate) { this.dueDate = dueDate; }

    public WSTask[] getTasks() {
        List<WSTask> tasks = new ArrayList<>();
        for (WSTask t : Store.get().tasks) if (equals(t.getProject())) tasks.add(t);
        return tasks.toArray(new WSTask[0]);
    }

    public WSTask[] getActiveTasks() {
        List<WSTask> tasks = new ArrayList<>();
        for (WSTask t : getTasks()) if (t.getTaskStatus() == WSTaskStatus.ACTIVE) tasks.add(t);
        return tasks.toArray(new WSTask[0]);
    }

    public String getAttribute(String name) { return attributes.getAttribute(name); }
    public void setAttribute(String name, String value) { attributes.setAttribute(name, value); }
    public WSAttributeValue getAttributeValue(String name) { return attributes.getAttributeValue(name); }
}
