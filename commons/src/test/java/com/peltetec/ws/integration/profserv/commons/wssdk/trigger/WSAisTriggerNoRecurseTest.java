/*
 * Checks that a trigger built on WSAisTriggerNoRecurse runs its body once even when that body
 * rewrites the node it was fired for. StampTrigger counts its runs and rewrites the node's
 * content. The test registers it with the store's components, calls execute as admin, and then
 * checks three things: the run count, the new bytes of the node's file, and that the node's
 * segass_save_fingerprint property holds the fingerprint read before the run.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.trigger;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.component.trigger.WSAisEventType;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** The no-recursion AIS trigger base (J93, mend 13). */
public class WSAisTriggerNoRecurseTest {
    /** An extender's trigger: rewrites the changed node, which makes the host fire the trigger again. */
    static class StampTrigger extends WSAisTriggerNoRecurse {
        /**
         * Counts entries into executeNoRecurse; the test expects exactly 1 after the self-rewrite.
         */
        int runs;

        public void executeNoRecurse(WSContext context, Map parameters, WSAisEventType eventType, WSNode node) {
            runs++;
            // The override declares no checked exceptions, so any failure from rewriteAsset is
            // rethrown unchecked and fails the test instead of being lost.
            try {
                rewriteAsset(node, "<article><title>Stamped</title></article>");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    @Test
    public void j93_triggerRunsOnceDespiteOwnRewriteAndKeepsOldFingerprint() throws Exception {
        StampTrigger trigger = new StampTrigger();
        // Registering the trigger with the store puts it among the host's components, so the
        // rewrite can reach it again; without this, a run count of 1 would prove nothing.
        store.components.add(trigger);
        WSNode node = new WSNode("/Projects/Sample/en-US/article.xml");
        // Read before execute so the last assertion can compare the saved property against the
        // fingerprint from before the rewrite.
        String before = node.getFingerprint();

        TestHost.asAdmin(ctx -> {
            trigger.execute(ctx, new HashMap(), WSAisEventType.CONTENT_CHANGED, node);
            return null;
        });
        assertEquals(1, trigger.runs);
        assertEquals("<article><title>Stamped</title></article>", new String(Files.readAllBytes(store.aisFile(node.getPath()).toPath()), "UTF-8"));
        assertEquals(before, node.getProperty("segass_save_fingerprint"));
    }
}
