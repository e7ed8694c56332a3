// Stand-in for the host server's internal record of an issue not tied to a task (see README: stubs/).
package com.peltetec.ws.issue;

import com.peltetec.wssdk.issue.WSIssueSeverity;

public class IndependentIssue extends Issue {
    public IndependentIssue(int id, String title, WSIssueSeverity severity) { super(id, title, severity); }
}
