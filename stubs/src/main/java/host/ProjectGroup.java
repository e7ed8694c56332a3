// Stand-in host's own part: the project group the stand-in hands out as WSProjectGroup (see README: stubs/).
package host;

import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributeValue;
import com.peltetec.wssdk.linkage.WSLink;
import com.peltetec.wssdk.user.WSClient;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSWorkgroup;
import com.peltetec.wssdk.workflow.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectGroup extends Entity implements WSProjectGroup {
    private final Attributes attributes = new Attributes(WSProjectGroup.class);
    private final String description;
    private final WSProjectType projectType;
    private final WSWorkgroup workgroup;
    private final WSUser creator;
    private final WSLocale sourceLocale;
    private final Date creationDate = new Date();
    private WSClient client;

    public ProjectGroup(int id, String name, String description, WSProjectType projectType, WSWorkgroup workgroup,
                        WSUser creator, WSLocale sourceLocale) {
        super(id, name);
        this.description = description;
        this.projectType = projectType;
        this.workgroup = workgroup;
        this.creator = creator;
        this.sourceLocale = sourceLocale;
    }

    public String getDescription() { return description; }
    public WSProjectType getProjectType() { return projectType; }
    public WSWorkgroup getWorkgroup() { return workgroup; }
    public WSUser getCreator() { return creator; }
    public Date getCreationDate() { return creationDate; }
    public WSClient getClient() { return client; }
    public void setClient(WSClient client) { this.client = client; }

    public WSProject[] getProjects() {
        List<WSProject> projects = new ArrayList<>();
        for (WSProject p : Store.get().projects) if (equals(p.getProjectGroup())) projects.add(p);
        return projects.toArray(new WSProject[0]);
    }

    /** One new project per locale, each with one task per source node (its target in the linked folder of that locale), on the workflow's first step. */
    public WSProject[] createProjects(WSLocale[] targetLocales, WSNode[] sourceNodes, WSWorkflow workflow) {
        Store store = Store.get();
        WSProject[] created = new WSProject[targetLocales.length];
        for (int i = 0; i < targetLocales.length; i++) {
            created[i] = new WSProject(store.nextId(), this, sourceLocale, targetLocales[i]);
            store.projects.add(created[i]);
            for (WSNode node : sourceNodes) {
                String source = node.getPath();
                String folder = source.substring(0, source.lastIndexOf('/'));
                String target = source + "." + targetLocales[i].getId();
                for (WSLink link : store.links)
                    if (link.getSourcePath().equals(folder) && targetLocales[i].equals(store.localeOfPath(link.getTargetPath())))
                        target = link.getTargetPath() + source.substring(folder.length());
                store.tasks.add(new WSAssetTask(store.nextId(), created[i], workflow, source, target,
                        workflow.getSteps()[0].getName()));
            }
        }
        return created;
    }

    public String getAttribute(String name) { return attributes.getAttribute(name); }
    public void setAttribute(String name, String value) { attributes.setAttribute(name, value); }
    public WSAttributeValue getAttributeValue(String name) { return attributes.getAttributeValue(name); }
}
