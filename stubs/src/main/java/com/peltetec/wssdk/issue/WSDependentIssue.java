// Stand-in for the host SDK's WSDependentIssue: an issue raised on a task (see README: stubs/).
package com.peltetec.wssdk.issue;

import com.peltetec.ws.issue.Issue;
import host.Store;

public class WSDependentIssue {
    private final Issue issue;

    public WSDependentIssue(Issue issue) { this.issue = issue; }

    public int getId() { return issue.getId(); }
    public String getTitle() { return issue.getTitle(); }
    public WSIssueSeverity getIssueSeverity() { return issue.severity; }
    public boolean isOpen() { return issue.status != WSIssueStatus.CLOSED; }

    /** Oldest first. */
    public WSIssueHistory[] getHistory() { return issue.history.toArray(new WSIssueHistory[0]); }

    public WSIssueHistory getLastHistory() { return issue.history.isEmpty() ? null : issue.history.get(issue.history.size() - 1); }

    /** Sets the status and severity and appends the change, by the current user, to the history. */
    public void update(WSIssueStatus status, WSIssueSeverity severity, String notes) {
        issue.update(status, severity, Store.get().currentUser(), notes);
    }
}
