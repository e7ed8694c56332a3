/*
 * Checks trigger-helper path and language lookups against a freshly reset host store. Each lookup
 * runs inside an admin context from TestHost. One test reads a target's own path, its source path,
 * a path with no mapping and the language of a path. The other prepends a link whose paths contain
 * "$" and parentheses and expects them back exactly as written.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.linkage.WSLink;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import static org.junit.Assert.*;

/** Path and language lookups for AIS triggers (J65). */
public class WSTriggerHelperTest {
    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    @Test
    public void j65_targetNodeGivesItsPathSourcePathAndLanguage() {
        // All four lookups run in one admin callback and come back as one array, so a single
        // assertArrayEquals compares them in order.
        String[] found = TestHost.asAdmin(ctx -> {
            WSNode target = new WSNode("/Projects/Sample/fr-FR/article.xml");
            return new String[]{WSTriggerHelper.getTargetPath(ctx, target), WSTriggerHelper.getSourcePath(ctx, target),
                    WSTriggerHelper.getSourcePath(ctx, new WSNode("/Projects/Control/en-US/brochure.xml")),
                    WSTriggerHelper.getLanguage(ctx, target.getPath()).getName()};
        });
        // The Control brochure has no source mapping, so its entry is null. The expected language
        // name is read from the store's language with id 2.
        assertArrayEquals(new String[]{"/Projects/Sample/fr-FR/article.xml", "/Projects/Sample/en-US/article.xml", null,
                Store.byId(store.languages, 2).getName()}, found);
    }

    @Test
    public void mend15_linkPathsAreTakenLiterally() {
        // Inserting at index 0 places this link before every link the fresh store already holds.
        store.links.add(0, new WSLink("/Projects/Sample $1/en-US", "/Projects/Sample (2)/fr-FR", true));
        assertEquals("/Projects/Sample $1/en-US/a.xml",
                TestHost.asAdmin(ctx -> WSTriggerHelper.getSourcePath(ctx, new WSNode("/Projects/Sample (2)/fr-FR/a.xml"))));
    }
}
