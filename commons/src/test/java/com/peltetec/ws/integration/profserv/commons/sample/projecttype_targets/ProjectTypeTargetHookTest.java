/*
 * Tests the project-type target hooks against a reset store whose project_target_filter.properties
 * lists three locale names for the Pre-Translation_Control project type.
 * FilterTargetLocalesHook.display writes a script holding a locale-id array for each project type.
 * ProjectTypeTargetHook adds jQuery and the filter script to project-creation pages, and inline
 * editor fixes to editor pages. One test spies on the context to feed the configuration through
 * mocked AIS objects and to check that the stream is closed.
 */
package com.peltetec.ws.integration.profserv.commons.sample.projecttype_targets;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisManager;
import com.peltetec.wssdk.ais.WSNode;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

/** The project-type target hooks (J21, J22, J85). */
public class ProjectTypeTargetHookTest {
    private Store store;

    @Before
    public void setUp() throws Exception {
        store = TestHost.fresh();
        // Two of the three listed names match locales in the store; Klingon matches none, so it
        // adds no id.
        Files.write(store.aisFile("/Customization/project_target_filter.properties").toPath(),
                "Pre-Translation_Control=French (France),Klingon,German (Germany)\n".getBytes("UTF-8"));
    }

    @Test
    public void j85_displayWritesLocaleIdsPerProjectType() {
        String html = TestHost.asAdmin(ctx -> new FilterTargetLocalesHook().display(ctx, TestHost.request()));
        assertTrue(html, html.startsWith("<script>") && html.endsWith("</script>"));
        // Only two ids appear for the three listed names, and a project type with no entry still
        // gets an empty array.
        assertTrue(html, html.contains("var pt_2 = [ 2,3 ];"));
        assertTrue(html, html.contains("var pt_1 = [  ];"));
    }

    @Test
    public void mend27_displayClosesTheConfigStream() {
        boolean[] closed = new boolean[1];
        // The anonymous subclass records when the hook closes the configuration stream.
        InputStream in = new ByteArrayInputStream("Pre-Translation_Control=Klingon\n".getBytes()) {
            public void close() { closed[0] = true; }
        };
        // The default answers make every call on the node return this stream, and every call on
        // the manager return the node, so whatever lookup display performs reaches the stream.
        WSNode node = mock(WSNode.class, i -> in);
        WSAisManager ais = mock(WSAisManager.class, i -> node);
        String html = TestHost.asAdmin(ctx -> {
            WSContext c = spy(ctx);
            doReturn(ais).when(c).getAisManager();
            return new FilterTargetLocalesHook().display(c, TestHost.request());
        });
        // The only name listed is Klingon, so the array is empty.
        assertTrue(html, html.contains("var pt_2 = [  ];"));
        assertTrue(closed[0]);
    }

    @Test
    public void j21_projectCreationPagesGetJqueryFilterScriptAndLocaleArrays() throws Exception {
        String script = new String(Files.readAllBytes(store.aisFile("/Customization/filter_project_types.js").toPath()), "UTF-8");
        for (String html : TestHost.asAdmin(ctx -> new String[]{
                new ProjectTypeTargetHook().generateTransportSnippet(ctx, TestHost.request(), "transport.projects.create"),
                new ProjectTypeTargetHook().generateUploadCreateProjectsPageSnippet(ctx, TestHost.request())})) {
            assertTrue(html, html.contains("src='js/jquery/jquery.js'"));
            // The filter script's content must appear inline, before the locale arrays that follow
            // it.
            assertTrue(html, html.indexOf(script) >= 0 && html.indexOf(script) < html.indexOf("pt_2"));
        }
        // Other transport pages get nothing from the hook.
        assertEquals("", TestHost.asAdmin(ctx -> new ProjectTypeTargetHook().generateTransportSnippet(ctx, TestHost.request(), "transport.list")));
    }

    @Test
    public void j22_editorPagesGetJqueryAndInlineBrowserFixes() throws Exception {
        // This file's content is expected inline between script tags on both editor pages.
        Files.write(store.aisFile("/Customization/fix_bwb_safari.js").toPath(), "fixEditor();".getBytes("UTF-8"));
        for (String html : TestHost.asAdmin(ctx -> new String[]{
                new ProjectTypeTargetHook().generateBWBSnippet(ctx, TestHost.request()),
                new ProjectTypeTargetHook().generateSAESnippet(ctx, TestHost.request())})) {
            assertTrue(html, html.contains("src='js/jquery/jquery.js'"));
            assertTrue(html, html.contains("<script>\nfixEditor();\n</script>"));
        }
    }
}
