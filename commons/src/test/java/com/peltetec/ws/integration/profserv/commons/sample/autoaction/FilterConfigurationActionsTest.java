/*
 * Exercises the two filter-configuration automatic actions on a freshly reset test host. Each
 * action runs as admin on task 1101, and the test then reads the filter_configuration node
 * property that the store keeps for the French target file. The mapping helper rewrites the
 * customization properties file the action reads, so a test must change it before calling run. Two
 * tests use Mockito spies on the asset task and source node to feed controlled XML and to see
 * whether the stream gets closed.
 */
package com.peltetec.ws.integration.profserv.commons.sample.autoaction;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.component.autoaction.WSTaskAutomaticAction;
import com.peltetec.wssdk.linguistic.WSFilterConfiguration;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

/** J5, J6 as the host runs them on task 1101 (source /Projects/Sample/en-US/article.xml, root &lt;article&gt;). */
public class FilterConfigurationActionsTest {
    /**
     * Path whose node properties are checked after each run; the en-US source path must never
     * receive a configuration.
     */
    private static final String TARGET = "/Projects/Sample/fr-FR/article.xml";

    /**
     * Resets the shared host store before each test, so mapping edits and node properties written
     * by one test do not reach the next.
     */
    @Before
    public void setUp() { TestHost.fresh(); }

    private static WSActionResult run(WSTaskAutomaticAction action) {
        // Runs with an empty parameter map and the task that the admin context's workflow manager
        // returns for id 1101.
        return TestHost.asAdmin(ctx -> action.execute(ctx, new HashMap<String, String>(), ctx.getWorkflowManager().getTask(1101)));
    }

    private static WSFilterConfiguration targetConfiguration() {
        // Gives null while no configuration has been set, and the unmapped-root test relies on
        // that.
        return (WSFilterConfiguration) Store.get().nodeProperties(TARGET).get("filter_configuration");
    }

    private static void mapping(String text) throws Exception {
        // Replaces the whole mapping file; the keys used here are supportedExtensions and
        // root.name. followed by the root element name.
        Files.writeString(Store.get().aisFile("/Customization/filter_mapping.properties").toPath(), text);
    }

    @Test
    public void j5_dynamicFilterConfigurationSetsMappedConfigurationOnTarget() {
        WSActionResult r = run(new DynamicFilterConfiguration());
        assertEquals("Done", r.getValue());
        assertEquals("Set configuration to 'Default'", r.getMessage());
        assertEquals("Custom XML Studio File Type", targetConfiguration().getFilterName());
        assertEquals("Default", targetConfiguration().getName());
        assertNull(Store.get().nodeProperties("/Projects/Sample/en-US/article.xml").get("filter_configuration"));
    }

    @Test
    public void j5_unmappedRootOrUnknownConfigurationLeavesTargetAlone() throws Exception {
        // No entry for the article root, so the action reports that it falls back to the default
        // configuration.
        mapping("supportedExtensions=xml\nroot.name.book=Default\n");
        assertEquals("Not specified; using default configuration.", run(new DynamicFilterConfiguration()).getMessage());
        // The root maps to a configuration name the host does not know; the action answers with
        // the Error return, and the action must also declare that value among its returns.
        mapping("supportedExtensions=xml\nroot.name.article=NoSuchConfig\n");
        WSActionResult r = run(new DynamicFilterConfiguration());
        assertEquals("Error", r.getValue());
        assertEquals("Invalid configuration name :NoSuchConfig", r.getMessage());
        assertTrue(Arrays.asList(new DynamicFilterConfiguration().getReturns()).contains("Error"));
        // Only json is listed, so the xml source is refused by its extension before any root
        // lookup.
        mapping("supportedExtensions=json\nroot.name.article=Default\n");
        assertEquals("Non-supported file type", run(new DynamicFilterConfiguration()).getMessage());
        // None of the three runs above wrote a configuration to the target.
        assertNull(targetConfiguration());
    }

    @Test
    public void mend48_doctypeAndCommentBeforeTheRootAreSkipped() throws Exception {
        // Rewrites the source so that an XML declaration, a DOCTYPE and a comment come before the
        // root; the expected message shows that the article root is still found.
        Files.writeString(Store.get().aisFile("/Projects/Sample/en-US/article.xml").toPath(),
                "<?xml version=\"1.0\"?>\n<!DOCTYPE article>\n<!-- intro -->\n<article id=\"1\"><p>Text</p></article>\n");
        assertEquals("Set configuration to 'Default'", run(new DynamicFilterConfiguration()).getMessage());
    }

    @Test
    public void mend39_rootDetectionClosesTheSourceStream() throws Exception {
        // Uses a one-element array so the anonymous stream subclass can record the close from
        // inside its method.
        boolean[] closed = new boolean[1];
        WSNode node = spy(new WSNode("/Projects/Sample/en-US/article.xml"));
        // An opening root tag is enough content for root detection, and the overridden close sets
        // the flag.
        doReturn(new ByteArrayInputStream("<article>\n".getBytes()) {
            public void close() { closed[0] = true; }
        }).when(node).getInputStream();
        WSActionResult r = TestHost.asAdmin(ctx -> {
            // Calls the execute(ctx, task) overload directly, with a spied asset task whose source
            // node is the spied node above.
            WSAssetTask task = spy(WSAAUtils.getAssetTask(ctx.getWorkflowManager().getTask(1101)));
            doReturn(node).when(task).getSourceAisNode();
            return new DynamicFilterConfiguration().execute(ctx, task);
        });
        assertEquals("Set configuration to 'Default'", r.getMessage());
        assertTrue(closed[0]);
    }

    @Test
    public void j6_forceFilterConfigurationSetsDefaultOnTarget() {
        // The force action names the filter in its message, while the configuration it sets is
        // called Default.
        WSActionResult r = run(new ForceFilterConfiguration());
        assertEquals("Done", r.getValue());
        assertEquals("Set configuration to 'Custom XML Studio File Type'", r.getMessage());
        assertEquals("Default", targetConfiguration().getName());
        assertEquals("Custom XML Studio File Type", targetConfiguration().getFilterName());
    }
}
