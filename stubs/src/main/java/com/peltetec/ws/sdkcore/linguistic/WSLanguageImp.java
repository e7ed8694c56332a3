// Stand-in for the host server's implementation of WSLanguage; every language handed out is one (see README: stubs/).
package com.peltetec.ws.sdkcore.linguistic;

import com.peltetec.ws.wslocale.Language;
import com.peltetec.wssdk.linguistic.WSLanguage;
import host.Entity;

public class WSLanguageImp extends Entity implements WSLanguage {
    private final Language language;

    public WSLanguageImp(int id, String name, Language language) {
        super(id, name);
        this.language = language;
    }

    public Language getLanguage() { return language; }
}
