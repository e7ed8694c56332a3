// Stand-in for the host SDK's mime type manager: the file type and filter configuration of a node (see README: stubs/).
package com.peltetec.wssdk.ais;

import com.peltetec.wssdk.linguistic.WSFilterConfiguration;
import host.Store;

public class WSMimeTypeManager {
    public WSMimeType getType(WSNode node) {
        String name = node.getName();
        return new WSMimeType(Store.get().filterConfigurationForExtension(name.substring(name.lastIndexOf('.') + 1)));
    }

    /** A file type and the filter configuration the host uses for it. */
    public static class WSMimeType {
        private final WSFilterConfiguration filterConfiguration;

        WSMimeType(WSFilterConfiguration filterConfiguration) { this.filterConfiguration = filterConfiguration; }

        public WSFilterConfiguration getFilterConfiguration() { return filterConfiguration; }
    }
}
