// Stand-in for the host SDK's WSClauseParameterDescriptorType: kinds of clause parameter, compared with == (see README: stubs/).
package com.peltetec.wssdk.component.rule;

public final class WSClauseParameterDescriptorType {
    public static final WSClauseParameterDescriptorType SELECTOR = new WSClauseParameterDescriptorType("selector");
    public static final WSClauseParameterDescriptorType MULTI_SELECTOR = new WSClauseParameterDescriptorType("multi_selector");

    private final String name;

    private WSClauseParameterDescriptorType(String name) { this.name = name; }

    public String toString() { return name; }
}
