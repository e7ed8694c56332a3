// Stand-in for the host SDK's WSIndependentIssue (see README: stubs/).
package com.peltetec.wssdk.issue;

import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;

public interface WSIndependentIssue {
    int getId();
    String getTitle();
    void update(WSIssueStatus status, WSIssueSeverity severity, WSRole[] roles, WSUser[] users, String notes);
}
