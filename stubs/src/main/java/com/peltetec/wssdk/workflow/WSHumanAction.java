// Stand-in for the host SDK's WSHumanAction: the action behind a human step (see README: stubs/).
package com.peltetec.wssdk.workflow;

public class WSHumanAction {
    private final String name;

    public WSHumanAction(String name) { this.name = name; }

    public String getName() { return name; }
}
