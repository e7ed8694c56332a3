// Stand-in for the host SDK's WSAssetManager (see README: stubs/).
package com.peltetec.wssdk.asset;

import com.peltetec.wssdk.user.WSLocale;
import host.Store;

public class WSAssetManager {
    /** The asset at that path, with the language of the folder's locale. */
    public WSAsset getAsset(String path) {
        WSLocale locale = Store.get().localeOfPath(path);
        return new WSAsset(path, locale == null ? null : locale.getLanguage());
    }
}
