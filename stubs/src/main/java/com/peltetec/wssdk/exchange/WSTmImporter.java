// Stand-in for the host SDK's WSTmImporter: a TM import, recorded by the host (see README: stubs/).
package com.peltetec.wssdk.exchange;

import java.io.File;

public class WSTmImporter {
    private final File file;
    private final String tmName;

    public WSTmImporter(File file, String tmName) {
        this.file = file;
        this.tmName = tmName;
    }

    public File getFile() { return file; }
    public String getTmName() { return tmName; }
}
