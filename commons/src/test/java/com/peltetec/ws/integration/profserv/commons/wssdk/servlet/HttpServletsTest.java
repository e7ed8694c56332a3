/*
 * Covers HTMLIncludeProxy, FixTMIndexes, addUnsupportedLanguages and the embedJS helper against a
 * fresh host store from TestHost. Servlets are called through handle with a test request and a
 * Mockito response. The tests read the bytes or text written to the response, verify calls on the
 * mock, and inspect store state such as files in the AIS tree, TM importers and locales.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet;

import com.peltetec.ws.integration.profserv.commons.sample.servlet.SampleSetAttributes;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlUIHook;
import com.peltetec.ws.sdkcore.linguistic.WSLanguageImp;
import com.peltetec.ws.wslocale.Language;
import com.peltetec.wssdk.linguistic.WSLanguage;
import com.peltetec.wssdk.tm.WSTm;
import com.peltetec.wssdk.tm.WSTmHit;
import com.peltetec.wssdk.user.WSLocale;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.mockito.Mockito.verify;

/** The project's HTTP servlets include_proxy and fix_tm_indexes, and helpers on servlet classes (J12, J15, J84, J86). */
public class HttpServletsTest {
    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    @Test
    public void j12_includeProxyServesCustomizationFileAndRefusesParentSegments() throws Exception {
        // The proxy finds files under /Customization by bare file name.
        Files.write(store.aisFile("/Customization/custom.css").toPath(), "body { margin: 0 }".getBytes("UTF-8"));
        HttpServletResponse resp = TestHost.response();
        // handle returns true once it has served the file, and the content type follows the
        // extension: text/css here.
        assertTrue(TestHost.asAdmin(ctx -> new HTMLIncludeProxy().handle(ctx, TestHost.request("fileName", "custom.css"), resp)));
        assertEquals("body { margin: 0 }", new String(TestHost.bytes(resp), "UTF-8"));
        verify(resp).setContentType("text/css");

        HttpServletResponse refused = TestHost.response();
        // A name that climbs out with .. is refused. handle returns false and the response gets no
        // bytes.
        assertFalse(TestHost.asAdmin(ctx -> new HTMLIncludeProxy().handle(ctx,
                TestHost.request("fileName", "../Projects/Sample/en-US/article.xml"), refused)));
        assertEquals(0, TestHost.bytes(refused).length);
    }

    @Test
    public void j12_includeProxyServesJavaScriptAsJavaScript() throws Exception {
        Files.write(store.aisFile("/Customization/tool.js").toPath(), "go();".getBytes("UTF-8"));
        HttpServletResponse resp = TestHost.response();
        assertTrue(TestHost.asAdmin(ctx -> new HTMLIncludeProxy().handle(ctx, TestHost.request("fileName", "tool.js"), resp)));
        // A .js file is served as application/javascript.
        verify(resp).setContentType("application/javascript");
    }

    @Test
    public void j15_fixTmIndexesExportsOneHitPerTmAndRequestsAnImporter() throws Exception {
        HttpServletResponse resp = TestHost.response();
        // With the default store the run must report zero errors.
        TestHost.asAdmin(ctx -> new FixTMIndexes().handle(ctx, TestHost.request(), resp));
        assertTrue(TestHost.text(resp).contains("DONE: Errors: 0"));
        // The only TM, Main TM, gets exactly one importer.
        assertEquals(1, store.tmImporters.size());
        assertEquals("Main TM", store.tmImporters.get(0).getTmName());
        // The exported file is read as UTF-16 to find the stored segment.
        assertTrue(new String(Files.readAllBytes(store.tmImporters.get(0).getFile().toPath()), "UTF-16").contains("Hello world."));
    }

    /** Mend 10: hits found for the first source language are kept, and the page is finished. */
    @Test
    public void j15_fixTmIndexesKeepsHitsOfAnEarlierSourceLanguageAndEndsThePage() throws Exception {
        WSLanguage en = Store.byId(store.languages, 1), de = Store.byId(store.languages, 3);
        // The TM reports two source languages but has an entry for only the first. The run must
        // keep that hit and still finish when the second source finds nothing.
        WSTm tm = new WSTm(2, "Two-way TM") {
            // a TM set up for en and de sources, with entries only for en
            public WSLanguage[] getSourceLanguages() { return new WSLanguage[]{en, de}; }
        };
        tm.entries.add(new WSTmHit(tm, en, de, "Good morning.", "Guten Morgen."));
        // Clearing the store's TMs first makes this TM the only one processed.
        store.tms.clear();
        store.tms.add(tm);
        HttpServletResponse resp = TestHost.response();
        TestHost.asAdmin(ctx -> new FixTMIndexes().handle(ctx, TestHost.request(), resp));
        String page = TestHost.text(resp);
        assertTrue(page, page.contains("DONE: Errors: 0"));
        assertFalse(page.contains("FAILED"));
        // The page must still end with self.close() and a closing html tag, not stop partway.
        assertTrue(page, page.contains("self.close()"));
        assertTrue(page, page.trim().endsWith("</html>"));
    }

    @Test
    public void j84_addUnsupportedLanguagesCreatesLocalesForUnmappedIsoCodes() {
        WSLanguage it = new WSLanguageImp(4, "Italian (Italy)", new Language("it", "IT", "it"));
        store.languages.add(it);
        int before = store.locales.size();
        TestHost.asAdmin(ctx -> {
            // fr-FR is passed as well, but only it-IT must produce a locale: one new entry in all.
            FixTMIndexes.addUnsupportedLanguages(ctx, new String[]{"fr-FR", "it-IT"});
            return null;
        });
        assertEquals(before + 1, store.locales.size());
        WSLocale created = store.locales.get(before);
        // The new locale takes the language's name with a fixed suffix and points at that
        // language.
        assertEquals("Italian (Italy) **PREVIOUSLY DELETED - AUTO-CREATED FOR MIGRATION**", created.getName());
        assertEquals(it, created.getLanguage());
    }

    @Test
    public void j86_embedJsAddsCustomizationFileUnescapedInScript() throws Exception {
        // The < in the script is there on purpose: the expected output shows it copied between
        // script tags without HTML escaping.
        Files.write(store.aisFile("/Customization/check.js").toPath(), "if (a < b) go();".getBytes("UTF-8"));
        HttpServletRequest req = TestHost.request();
        String html = TestHost.asAdmin(ctx -> {
            try {
                WSHtmlUIHook hook = new WSHtmlUIHook(ctx, req);
                // embedJS writes into the hook, whose HTML is then read back with getHtml.
                new SampleSetAttributes().embedJS(ctx, hook, "check.js");
                return hook.getHtml();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(html, html.contains("<script>\nif (a < b) go();\n</script>"));
    }
}
