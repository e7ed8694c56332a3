// Stand-in for the host SDK's WSTmImporter: a TM import, recorded by the host (see README: stubs/).
package com.peltetec.wssdk.exchange;

import java.io.File;
import java.util.Map;

public class WSTmImporter {
    private final File file;
    private final String tmName;
    private final Map localeNames;

    public WSTmImporter(File file, String tmName, Map localeNames) {
        this.file = file;
        this.tmName = tmName;
        this.localeNames = localeNames;
    }

    public File getFile() { return file; }
    public String getTmName() { return tmName; }
    public Map getLocaleNames() { return localeNames; }
}
