// Stand-in for the host SDK's WSTranslationKitFormat (see README: stubs/).
package com.peltetec.wssdk.exchange;

public final class WSTranslationKitFormat {
    public static final WSTranslationKitFormat WSXZ_FORMAT = new WSTranslationKitFormat("wsxz");

    private final String extension;

    private WSTranslationKitFormat(String extension) { this.extension = extension; }

    public String getExtension() { return extension; }
}
