// Stand-in for the host server's internal filter: splits an AIS file into a segmented document (see README: stubs/).
package com.peltetec.ws.filters;

import com.peltetec.ws.WSContext;
import com.peltetec.ws.ais.AISException;
import com.peltetec.ws.ais.Node;
import com.peltetec.ws.segment.SegmentedDocument;
import host.Store;

import java.io.IOException;
import java.io.Writer;

public abstract class Filter {
    private Object config;

    public abstract boolean filter(WSContext context, Node node, SegmentedDocument doc);

    /** Writes the segments back to the node, one per line, and records the call. */
    public void saveToAIS(WSContext context, SegmentedDocument doc, Node node) throws AISException {
        Store.get().log(getClass().getSimpleName() + ".saveToAIS " + node.getPath());
        try (Writer w = node.getWriter()) {
            for (String s : doc.getSegments()) w.write(s + "\n");
        } catch (IOException e) {
            throw new AISException(e.getMessage());
        }
    }

    public boolean isShowMarkup() { return true; }

    public void setConfig(Object config) { this.config = config; }

    public Object getConfig() { return config; }
}
