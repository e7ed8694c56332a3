// Stand-in for the host SDK's user language setting (display or regional) (see README: stubs/).
package com.peltetec.wssdk.user;

import java.util.Locale;

public class WSUserLanguage {
    private final Locale locale;

    public WSUserLanguage(Locale locale) { this.locale = locale; }

    public Locale getLocale() { return locale; }
}
