// Stand-in for the host SDK's WSLinguisticManager: languages and filter configurations (see README: stubs/).
package com.peltetec.wssdk.linguistic;

import host.Store;

public class WSLinguisticManager {
    public WSLanguage[] getLanguages() { return Store.get().languages.toArray(new WSLanguage[0]); }

    /** Null when the host has no such configuration. */
    public WSFilterConfiguration getFilterConfiguration(String filterName, String configurationName) {
        for (WSFilterConfiguration c : Store.get().filterConfigurations)
            if (c.getFilterName().equals(filterName) && c.getName().equals(configurationName)) return c;
        return null;
    }

    public WSFilterService getFilterService(WSFilterConfiguration configuration) {
        return new WSFilterService();
    }
}
