// Stand-in for the host SDK's WSIssueHistory: one change of an issue (see README: stubs/).
package com.peltetec.wssdk.issue;

import com.peltetec.wssdk.user.WSUser;

import java.util.Date;

public class WSIssueHistory {
    private final WSIssueStatus status;
    private final WSUser updatedByUser;
    private final String notes;
    private final Date date = new Date();

    public WSIssueHistory(WSIssueStatus status, WSUser updatedByUser, String notes) {
        this.status = status;
        this.updatedByUser = updatedByUser;
        this.notes = notes;
    }

    public WSIssueStatus getStatus() { return status; }
    public WSUser getUpdatedByUser() { return updatedByUser; }
    public String getNotes() { return notes; }
    public Date getDate() { return date; }
}
