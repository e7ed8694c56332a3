// Stand-in for the host SDK's WSRule: the rule a clause is evaluated for (see README: stubs/).
package com.peltetec.wssdk.rule;

public class WSRule {
    private final String name;

    public WSRule(String name) { this.name = name; }

    public String getName() { return name; }
}
