// Stand-in for the host SDK's WSHumanTaskStep: a task step done by people, with its assignees (see README: stubs/).
package com.peltetec.wssdk.workflow;

import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;

import java.util.LinkedHashSet;
import java.util.Set;

public class WSHumanTaskStep extends WSTaskStep {
    public WSHumanTaskStep(WSWorkflowStep workflowStep) { super(workflowStep); }

    /** The direct assignees and the users holding an assigned role. */
    public WSUser[] getAllUserAssignees() {
        Set<WSUser> all = new LinkedHashSet<>(java.util.Arrays.asList(getUserAssignees()));
        for (WSUser u : host.Store.get().users)
            for (WSRole r : u.getRoles()) for (WSRole a : getRoleAssignees()) if (a.equals(r)) all.add(u);
        return all.toArray(new WSUser[0]);
    }
}
