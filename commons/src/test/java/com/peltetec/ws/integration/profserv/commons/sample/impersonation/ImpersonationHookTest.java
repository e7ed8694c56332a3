/*
 * Checks the useful-links snippet for the built-in admin and for the translator, running each as
 * that user through TestHost.
 */
package com.peltetec.ws.integration.profserv.commons.sample.impersonation;

import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import static org.junit.Assert.*;

/** The useful-links hook (J20). */
public class ImpersonationHookTest {
    @Before
    public void setUp() { TestHost.fresh(); }

    @Test
    public void j20_usefulLinksOfferImpersonationToAdministratorsOnly() {
        // Captures the token in the same context, because the link must carry the current session
        // token.
        String[] admin = TestHost.asAdmin(ctx -> new String[]{
                new ImpersonationHook().generateUsefulLinksSnippet(ctx, TestHost.request()), ctx.getSessionToken()});
        assertTrue(admin[0], admin[0].contains("[[ Impersonate User ]]"));
        assertTrue(admin[0], admin[0].contains("ws_ext?servlet=impersonate_user&token=" + admin[1]));
        // A non-admin gets an empty string, not a hidden or disabled link.
        assertEquals("", TestHost.as("translator", ctx -> new ImpersonationHook().generateUsefulLinksSnippet(ctx, TestHost.request())));
    }
}
