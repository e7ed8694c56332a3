// Stand-in for the host SDK's WSTmExporter: writes TM entries to a TMX file in the temp folder (see README: stubs/).
package com.peltetec.wssdk.exchange;

import com.peltetec.wssdk.tm.WSTmHit;
import host.Store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class WSTmExporter {
    private final WSTmHit[] hits;
    private final String encoding;

    public WSTmExporter(WSTmHit[] hits, String encoding) {
        this.hits = hits;
        this.encoding = encoding;
    }

    public WSExportResult doExport() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?>\n<tmx version=\"1.4\"><body>\n");
        for (WSTmHit h : hits)
            b.append("<tu><tuv xml:lang=\"").append(h.getSourceLanguage().getName()).append("\"><seg>").append(h.getSource())
                    .append("</seg></tuv><tuv xml:lang=\"").append(h.getTargetLanguage().getName()).append("\"><seg>")
                    .append(h.getTarget()).append("</seg></tuv></tu>\n");
        b.append("</body></tmx>\n");
        try {
            File kit = File.createTempFile("tm_export_", ".tmx", Store.get().temporaryDirectory());
            Files.write(kit.toPath(), b.toString().getBytes(Charset.forName(encoding)));
            return new WSExportResult(true, kit);
        } catch (IOException e) {
            return new WSExportResult(false, null);
        }
    }
}
