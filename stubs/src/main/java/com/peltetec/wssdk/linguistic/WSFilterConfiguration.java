// Stand-in for the host SDK's WSFilterConfiguration: a named configuration of one of the host's filters (see README: stubs/).
package com.peltetec.wssdk.linguistic;

public class WSFilterConfiguration {
    private final String filterName;
    private final String name;

    public WSFilterConfiguration(String filterName, String name) {
        this.filterName = filterName;
        this.name = name;
    }

    public String getFilterName() { return filterName; }
    public String getName() { return name; }
    public String toString() { return name; }
}
