// Stand-in for the host SDK's WSIssueManager (see README: stubs/).
package com.peltetec.wssdk.issue;

import com.peltetec.ws.issue.IndependentIssue;
import com.peltetec.ws.sdkcore.issue.WSIndependentIssueImp;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSWorkgroup;
import host.Store;

public class WSIssueManager {
    private final com.peltetec.ws.WSContext context;

    public WSIssueManager(com.peltetec.ws.WSContext context) { this.context = context; }

    /** Stores a new issue with a new id; its creation is the first history entry. */
    public WSIndependentIssue createIndependentIssue(String title, WSIssueSeverity severity, WSLocale locale,
            WSWorkgroup workgroup, WSRole[] roles, WSUser[] users, String notes) {
        IndependentIssue issue = new IndependentIssue(Store.get().nextId(), title, severity);
        issue.locale = locale;
        issue.workgroup = workgroup;
        issue.roles = roles;
        issue.users = users;
        issue.history.add(new WSIssueHistory(issue.status, context.getSdkUser(), notes));
        Store.get().issues.add(issue);
        return new WSIndependentIssueImp(context, issue);
    }
}
