// Stand-in for the host SDK's WSAsset: a file in a localized folder, with its language (see README: stubs/).
package com.peltetec.wssdk.asset;

import com.peltetec.wssdk.linguistic.WSLanguage;

public class WSAsset {
    private final String path;
    private final WSLanguage language;

    public WSAsset(String path, WSLanguage language) {
        this.path = path;
        this.language = language;
    }

    public String getPath() { return path; }
    public WSLanguage getLanguage() { return language; }
}
