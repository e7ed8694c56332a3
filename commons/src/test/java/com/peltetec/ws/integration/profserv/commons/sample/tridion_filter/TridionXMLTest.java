/*
 * Captures the standard output of the sample's main and checks that the printed document carries
 * translate and embeddedTranslate attributes set by its own rules.
 */
package com.peltetec.ws.integration.profserv.commons.sample.tridion_filter;

import org.junit.Test;
import testsupport.Console;

import static org.junit.Assert.*;

/** J36: the sample's own ITS rules applied to its built-in Tridion component. */
public class TridionXMLTest {
    @Test
    public void j36_mainPrintsTheSampleWithItsTranslateRulesApplied() throws Exception {
        String out = Console.out(() -> TridionXML.main(new String[0]));
        // The output starts with After= followed directly by the XML declaration.
        assertTrue(out.startsWith("After=<?xml"));
        assertTrue(out.contains("<tcm:Title translate=\"no\">"));
        assertTrue(out.contains("<Content translate=\"yes\">"));
        assertTrue(out.contains("<p translate=\"yes\">"));
        assertTrue(out.contains("<em embeddedTranslate=\"yes\" translate=\"yes\">Bluetooth\u00ae</em>"));
    }
}
