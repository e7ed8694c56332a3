// Stand-in for the host SDK's WSLocale (see README: stubs/).
package com.peltetec.wssdk.user;

import com.peltetec.wssdk.linguistic.WSLanguage;
import host.Entity;

public class WSLocale extends Entity {
    private final WSLanguage language;
    private final String encoding;

    public WSLocale(int id, String name, WSLanguage language, String encoding) {
        super(id, name);
        this.language = language;
        this.encoding = encoding;
    }

    public WSLanguage getLanguage() { return language; }

    public String getEncoding() { return encoding; }
}
