// Stand-in for the host server's internal issue record (see README: stubs/).
package com.peltetec.ws.issue;

import com.peltetec.wssdk.issue.WSIssueHistory;
import com.peltetec.wssdk.issue.WSIssueSeverity;
import com.peltetec.wssdk.issue.WSIssueStatus;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSWorkgroup;

import java.util.ArrayList;
import java.util.List;

public class Issue {
    private final int id;
    private final String title;
    public WSIssueStatus status = WSIssueStatus.OPEN;
    public WSIssueSeverity severity;
    public WSLocale locale;
    public WSWorkgroup workgroup;
    public WSRole[] roles = new WSRole[0];
    public WSUser[] users = new WSUser[0];
    /** Oldest first. */
    public final List<WSIssueHistory> history = new ArrayList<>();

    public Issue(int id, String title, WSIssueSeverity severity) {
        this.id = id;
        this.title = title;
        this.severity = severity;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }

    /** Sets the status and severity and appends the change to the history. */
    public void update(WSIssueStatus status, WSIssueSeverity severity, WSUser by, String notes) {
        this.status = status;
        this.severity = severity;
        history.add(new WSIssueHistory(status, by, notes));
    }
}
