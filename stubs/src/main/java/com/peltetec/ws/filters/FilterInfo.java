// Stand-in for the host server's internal registration of an installed filter with its configurations (see README: stubs/).
package com.peltetec.ws.filters;

public class FilterInfo {
    private final String name;
    private final Filter filter;
    private final FilterConfig[] configs;

    public FilterInfo(String name, Filter filter, FilterConfig[] configs) {
        this.name = name;
        this.filter = filter;
        this.configs = configs;
    }

    public String getName() { return name; }
    public Filter getFilter() { return filter; }
    public FilterConfig[] getConfigs() { return configs; }
    public Object getDefaultConfig() { return configs.length == 0 ? null : configs[0].getConfig(); }
}
