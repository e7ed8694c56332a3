// Stand-in for the host server's WSIndependentIssue implementation; a fresh wrapper over the stored issue (see README: stubs/).
package com.peltetec.ws.sdkcore.issue;

import com.peltetec.ws.WSContext;
import com.peltetec.ws.issue.IndependentIssue;
import com.peltetec.wssdk.issue.WSIndependentIssue;
import com.peltetec.wssdk.issue.WSIssueSeverity;
import com.peltetec.wssdk.issue.WSIssueStatus;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;

public class WSIndependentIssueImp implements WSIndependentIssue {
    private final WSContext context;
    private final IndependentIssue issue;

    public WSIndependentIssueImp(WSContext context, IndependentIssue issue) {
        this.context = context;
        this.issue = issue;
    }

    public int getId() { return issue.getId(); }
    public String getTitle() { return issue.getTitle(); }

    /** Writes into the stored issue and appends the change, by the context's user, to its history. */
    public void update(WSIssueStatus status, WSIssueSeverity severity, WSRole[] roles, WSUser[] users, String notes) {
        issue.roles = roles;
        issue.users = users;
        issue.update(status, severity, context.getSdkUser(), notes);
    }
}
