// Stand-in for the host SDK's WSExportResult: whether an export worked and the file it wrote (see README: stubs/).
package com.peltetec.wssdk.exchange;

import java.io.File;

public class WSExportResult {
    private final boolean success;
    private final File exportKit;

    public WSExportResult(boolean success, File exportKit) {
        this.success = success;
        this.exportKit = exportKit;
    }

    public boolean isSuccess() { return success; }
    public File getExportKit() { return exportKit; }
}
