/*
 * Runs DynamicFilter with the host's core context on two files. article.xml is parsed into two
 * segments, and its translated copy is saved through the host's PlainXmlFilter, as the store log
 * shows. setUp writes notes.xml, which the filter does not recognise. For that file, filter
 * returns false, adds no segments, and saving falls back to DynamicFilter's own save.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.filter.dynamic;

import com.peltetec.ws.WSContext;
import com.peltetec.ws.ais.Node;
import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.ws.segment.SegmentedDocument;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The dynamic filter, as the host's core calls it (J24, mend 1). */
public class DynamicFilterTest {
    private Store store;

    @Before
    public void setUp() throws Exception {
        store = TestHost.fresh();
        // This file gives the second test an input that the filter returns false for.
        Files.write(store.aisFile("/Projects/Sample/en-US/notes.xml").toPath(), "<notes><n>Call back</n></notes>".getBytes("UTF-8"));
    }

    /**
     * The SDK context is unwrapped to the core WSContext that the filter's methods take. It is
     * used after asAdmin returns.
     */
    private static WSContext core() { return TestHost.asAdmin(ctx -> ((WSContextImp) ctx).getWsContext()); }

    @Test
    public void j24_fingerprintPicksHostFilterToParseAndSave() throws Exception {
        SegmentedDocument doc = new SegmentedDocument();
        assertTrue(new DynamicFilter().filter(core(), new Node("/Projects/Sample/en-US/article.xml"), doc));
        assertEquals(Arrays.asList("Welcome", "Hello world."), doc.getSegments());

        new DynamicFilter().saveToAIS(core(), doc, new Node("/Projects/Sample/fr-FR/article.xml"));
        // The log line names PlainXmlFilter, which shows the save went to the host filter chosen
        // for the file.
        assertTrue(store.log.contains("PlainXmlFilter.saveToAIS /Projects/Sample/fr-FR/article.xml"));
    }

    @Test
    public void j24_noFingerprintMatchGivesFalseAndBaseSave() throws Exception {
        SegmentedDocument doc = new SegmentedDocument();
        assertFalse(new DynamicFilter().filter(core(), new Node("/Projects/Sample/en-US/notes.xml"), doc));
        assertTrue(doc.getSegments().isEmpty());

        // A segment is added so the fallback save has content to write.
        doc.addSegment("Rappeler");
        new DynamicFilter().saveToAIS(core(), doc, new Node("/Projects/Sample/en-US/notes.xml"));
        assertTrue(store.log.contains("DynamicFilter.saveToAIS /Projects/Sample/en-US/notes.xml"));
    }
}
