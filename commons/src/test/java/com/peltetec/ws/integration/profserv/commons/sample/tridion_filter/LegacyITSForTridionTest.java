/*
 * Writes a component XML with embedded ITS rules into the sample source folder, parses it with the
 * legacy filter into a segment writer, and checks the segments, the markup and the two escape
 * methods.
 */
package com.peltetec.ws.integration.profserv.commons.sample.tridion_filter;

import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.component.filter.WSSegmentWriter;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The legacy ITS filter (J25). */
public class LegacyITSForTridionTest {
    /**
     * The first rule marks every element untranslatable and the later one allows only the title,
     * so exactly one segment is expected.
     */
    private static final String COMPONENT = "<tcm:Component xmlns:tcm=\"http://www.tridion.com/ContentManager/5.0\">"
            + "<its:rules version=\"1.0\" xmlns:its=\"http://www.w3.org/2005/11/its\">"
            + "<its:translateRule selector=\"//*\" translate=\"no\"/>"
            + "<its:translateRule selector=\"/tcm:Component/tcm:Data/tcm:Title\" translate=\"yes\"/>"
            + "</its:rules><tcm:Data><tcm:Title>Mobile speakers</tcm:Title><tcm:Id>tcm:76-86374</tcm:Id></tcm:Data>"
            + "</tcm:Component>";

    @Before
    public void setUp() throws Exception {
        Store store = TestHost.fresh();
        Files.write(store.aisFile("/Projects/Sample/en-US/component.xml").toPath(), COMPONENT.getBytes("UTF-8"));
    }

    @Test
    public void j25_parseAppliesTheFilesTranslateRulesThenTheHostXmlFilter() {
        WSSegmentWriter writer = new WSSegmentWriter();
        TestHost.asAdmin(ctx -> {
            new LegacyITSForTridion().parse(ctx, new WSNode("/Projects/Sample/en-US/component.xml"), writer);
            return null;
        });
        assertEquals(Arrays.asList("Mobile speakers"), writer.getSegments());
        // Untranslatable element text goes into the markup, not into a segment.
        assertTrue(writer.getMarkup().contains("tcm:76-86374"));

        String[] escaped = TestHost.asAdmin(ctx -> new String[]{
                new LegacyITSForTridion().escapeSegmentMarkup(ctx, "<b translate=\"yes\" embeddedTranslate=\"no\">"),
                new LegacyITSForTridion().escapeSegmentText(ctx, "A < B")});
        // translate and embeddedTranslate are removed from segment markup, and the spaces around
        // them stay.
        assertEquals("<b  >", escaped[0]);
        // Segment text has < escaped as &lt;.
        assertEquals("A &lt; B", escaped[1]);
    }
}
