// Stand-in for the host SDK's WSExportImportManager (see README: stubs/).
package com.peltetec.wssdk.exchange;

import com.peltetec.wssdk.tm.WSTmHit;
import com.peltetec.wssdk.user.WSLocale;
import host.Store;

import java.io.File;
import java.util.Map;

public class WSExportImportManager {
    public WSTmExporter getTmExporter(WSTmHit[] hits, String encoding) { return new WSTmExporter(hits, encoding); }

    /** Records the requested import. */
    public WSTmImporter getTmImporter(File file, String tmName, Map localeNames) {
        WSTmImporter importer = new WSTmImporter(file, tmName);
        Store.get().tmImporters.add(importer);
        Store.get().log("TM importer requested for " + tmName + " from " + file);
        return importer;
    }

    public WSTranslationKitExporter getTranslationKitExporter(WSTranslationKitFormat format, WSLocale locale, String[] paths) {
        return new WSTranslationKitExporter(format, locale, paths);
    }
}
