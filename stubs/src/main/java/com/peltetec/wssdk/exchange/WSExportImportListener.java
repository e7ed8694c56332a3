// Stand-in for the host SDK's WSExportImportListener (see README: stubs/).
package com.peltetec.wssdk.exchange;

public interface WSExportImportListener {
    void notify(WSExportImportMessage message);
}
