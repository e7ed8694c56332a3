// Stand-in for the host SDK's WSTranslationKitExporter: zips the source files of tasks into a kit in the temp folder (see README: stubs/).
package com.peltetec.wssdk.exchange;

import com.peltetec.wssdk.user.WSLocale;
import host.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WSTranslationKitExporter {
    private final WSTranslationKitFormat format;
    private final WSLocale locale;
    private final String[] paths;
    private WSExportImportListener listener;

    public WSTranslationKitExporter(WSTranslationKitFormat format, WSLocale locale, String[] paths) {
        this.format = format;
        this.locale = locale;
        this.paths = paths;
    }

    public void setEventListener(WSExportImportListener listener) { this.listener = listener; }

    public WSExportResult doExport() {
        try {
            File kit = File.createTempFile("kit_" + locale.getName() + "_", "." + format.getExtension(),
                    Store.get().temporaryDirectory());
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kit))) {
                for (String path : paths) {
                    zip.putNextEntry(new ZipEntry(path.startsWith("/") ? path.substring(1) : path));
                    zip.write(Files.readAllBytes(Store.get().aisFile(path).toPath()));
                    zip.closeEntry();
                    if (listener != null) listener.notify(new WSExportImportMessage("Exported " + path));
                }
            }
            return new WSExportResult(true, kit);
        } catch (IOException e) {
            return new WSExportResult(false, null);
        }
    }
}
