// Stand-in for the host server's internal language record: ISO codes and flag image (see README: stubs/).
package com.peltetec.ws.wslocale;

public class Language {
    private final String primaryLanguageCode;
    private final String subLanguageCode;
    private final String imageId;

    public Language(String primaryLanguageCode, String subLanguageCode, String imageId) {
        this.primaryLanguageCode = primaryLanguageCode;
        this.subLanguageCode = subLanguageCode;
        this.imageId = imageId;
    }

    public String getPrimaryLanguageCode() { return primaryLanguageCode; }

    /** The country part, null when there is none. */
    public String getSubLanguageCode() { return subLanguageCode; }

    public String getImageId() { return imageId; }
}
