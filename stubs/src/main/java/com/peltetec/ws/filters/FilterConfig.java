// Stand-in for the host server's internal named filter configuration (see README: stubs/).
package com.peltetec.ws.filters;

public class FilterConfig {
    private final String name;
    private final Object config;

    public FilterConfig(String name, Object config) {
        this.name = name;
        this.config = config;
    }

    public String getName() { return name; }
    public Object getConfig() { return config; }
}
