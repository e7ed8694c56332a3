// Stand-in for the host SDK's WSExportImportMessage: progress of an export (see README: stubs/).
package com.peltetec.wssdk.exchange;

public class WSExportImportMessage {
    private final String text;

    public WSExportImportMessage(String text) { this.text = text; }

    public String toString() { return text; }
}
