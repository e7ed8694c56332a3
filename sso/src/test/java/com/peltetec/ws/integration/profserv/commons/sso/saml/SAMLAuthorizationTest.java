/*
 * Feeds base64 SAML responses from a test identity provider through
 * SAMLAuthorization.getVariables. Each test checks either the attribute map or the refusal. The
 * nested subclass asks for three attributes, one of which is never sent. A read runs in the host
 * context and prints the map, or "refused: " with the IOException message. The tests cover the
 * signature and key checks, the validity window, one-time use and tampering.
 */
package com.peltetec.ws.integration.profserv.commons.sso.saml;

import com.peltetec.ws.integration.profserv.commons.sso.SSOUser;
import com.peltetec.wssdk.WSContext;
import org.junit.Before;
import org.junit.Test;
import testsupport.SSOTestHost;
import testsupport.TestIdentityProvider;

import javax.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.*;

/** J81: SAMLAuthorization.getVariables and SAMLValidationParser: a signature-checked response as an attribute map. */
public class SAMLAuthorizationTest {
    /** The smallest SAMLAuthorization: the map of the attributes asked for. */
    static class Variables extends SAMLAuthorization {
        Map<String, String> read(WSContext context, String response) throws IOException {
            // Each SAMLAttribute pairs a map key with a response attribute name. The tests expect
            // the "SUBJECT" entry to carry the value given to the provider as "id".
            return getVariables(context, response, new SAMLAttribute("mail", "email"), new SAMLAttribute("subject", "SUBJECT"),
                    new SAMLAttribute("phone", "phone"));
        }

        /**
         * These two methods are not used by the tests, so they return null.
         */
        public SSOUser authenticate(WSContext context, HttpServletRequest request) { return null; }

        public String getRedirectTo() { return null; }
    }

    @Before
    public void fresh() throws Exception { SSOTestHost.fresh(); }

    private static String read(String response) {
        return SSOTestHost.asHost(ctx -> {
            try {
                return String.valueOf(new Variables().read(ctx, response));
            } catch (IOException e) {
                return "refused: " + e.getMessage();
            }
        });
    }

    @Test
    public void j81_signedResponseGivesItsAttributes() throws Exception {
        // the posted text comes in 76-character lines (MENDS 21: the decoder skips the line breaks)
        String response = TestIdentityProvider.trusted().response("id", "u-81", "email", "ann@example.org");
        // The posted text is wrapped in CRLF lines, so the decoder must skip the line breaks for
        // the read to work.
        assertTrue(response.contains("\r\n"));
        String vars = read(response);
        assertTrue(vars, vars.contains("mail=ann@example.org"));
        assertTrue(vars, vars.contains("subject=u-81"));
        // An attribute that is asked for but not sent still appears in the map, with a null value.
        assertTrue(vars, vars.contains("phone=null"));
    }

    @Test
    public void j81_responsesNotFromATrustedProviderAreRefused() throws Exception {
        // The window tests show the first two arguments are offsets in milliseconds from now for
        // the start and end of validity, and the third chooses signing. Here the window is current
        // but the response is unsigned.
        String unsigned = TestIdentityProvider.trusted().response(-60_000, 300_000, false, "id", "u-1");
        assertTrue(read(unsigned), read(unsigned).contains("not signed"));
        // A new provider has its own key, which is not trusted, so its signed response is refused.
        String otherKey = new TestIdentityProvider().response("id", "u-2");
        assertTrue(read(otherKey), read(otherKey).contains("Unknown public key"));
    }

    @Test
    public void j81_responsesOutsideTheirWindowAreRefused() throws Exception {
        String expired = TestIdentityProvider.trusted().response(-600_000, -300_000, true, "id", "u-3");
        assertTrue(read(expired), read(expired).contains("expired"));
        String early = TestIdentityProvider.trusted().response(300_000, 600_000, true, "id", "u-4");
        assertTrue(read(early), read(early).contains("not yet valid"));
    }

    @Test
    public void j81_responseWithOneBoundIsReadAndGoodOnce() throws Exception {
        // Long.MIN_VALUE or Long.MAX_VALUE leaves one bound open, and such a response is still
        // read.
        String untilOnly = read(TestIdentityProvider.trusted().response(Long.MIN_VALUE, 300_000, true, "id", "u-6"));
        assertTrue(untilOnly, untilOnly.contains("subject=u-6"));
        String fromOnly = TestIdentityProvider.trusted().response(-60_000, Long.MAX_VALUE, true, "id", "u-7");
        assertTrue(read(fromOnly).contains("subject=u-7"));
        // A second read of the same response, even through a new Variables instance, is refused as
        // already consumed.
        String again = read(fromOnly);
        assertTrue(again, again.contains("already consumed"));
    }

    @Test
    public void j81_usedResponseIsRefusedAgainEvenWithItsCertificateTextRewrapped() throws Exception {
        String xml = new String(java.util.Base64.getMimeDecoder().decode(TestIdentityProvider.trusted().response("id", "u-8")));
        assertTrue(read(java.util.Base64.getEncoder().encodeToString(xml.getBytes())).contains("subject=u-8"));
        // A line break in the certificate text changes the response text, yet the copy is still
        // recognised as the consumed response.
        String rewrapped = xml.replace("<ds:X509Certificate>", "<ds:X509Certificate>\n");
        assertNotEquals(xml, rewrapped);
        String again = read(java.util.Base64.getEncoder().encodeToString(rewrapped.getBytes()));
        assertTrue(again, again.contains("already consumed"));
    }

    @Test
    public void j81_alteredSignedResponseIsRefused() throws Exception {
        String xml = new String(java.util.Base64.getMimeDecoder().decode(TestIdentityProvider.trusted().response("id", "u-5", "email", "a@example.org")));
        // Changing the email after signing makes the response fail its checks, so no attributes
        // are returned.
        String altered = java.util.Base64.getEncoder().encodeToString(xml.replace("a@example.org", "b@example.org").getBytes());
        String vars = read(altered);
        assertTrue(vars, vars.startsWith("refused"));
    }
}
