/*
 * Checks the host's SSO login against one-time tokens, and checks that the core authenticator
 * reports an expired password. Each test gets a fresh store and an SSO user provisioned through
 * SSOUser.getUser. Each login runs in the host context and gives back "ok" or the refusal reason.
 */
package com.peltetec.ws.integration.profserv.commons.sso;

import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.ws.security.PasswordExpiredException;
import com.peltetec.wssdk.WSAuthenticatorException;
import com.peltetec.wssdk.user.WSUser;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.SSOTestHost;

import java.util.Date;

import static org.junit.Assert.*;

/** J29, J30: the authenticators. */
public class SSOAuthenticatorTest {
    private WSUser ann;

    @Before
    public void fresh() throws Exception {
        Store store = SSOTestHost.fresh();
        ann = SSOTestHost.asHost(ctx -> new SSOUser("idp-29", "ann", "ann@example.org", "Ann", "Lee", "Translator").getUser(ctx));
    }

    /** The password the login page hands the browser for this one-time hash, dated at ms. */
    private String token(String raw, long ms) throws Exception {
        ann.setAttribute("sso_hash", raw);
        // The raw value goes into sso_hash before hashing because the authenticator checks the
        // token against that attribute; the three parts are joined with "::" in the order the
        // login page uses.
        return raw + "::" + ms + "::" + SSORequestConsumer.getHashedPassword(ann, raw, new Date(ms));
    }

    /** The host's login: the authenticator's verdict, "ok" or the reason for refusal. */
    private String login(String password) {
        return SSOTestHost.asHost(ctx -> {
            try {
                new SSOAuthenticator().authenticate(ctx, ann, password);
                return "ok";
            } catch (WSAuthenticatorException e) {
                // The authenticator wraps the real refusal, so the cause's message is the reason;
                // the outer message covers refusals that have no cause.
                return String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }
        });
    }

    @Test
    public void j29_ssoTokenLetsTheUserInOnce() throws Exception {
        String token = token("raw29", System.currentTimeMillis());
        assertEquals("ok", login(token));
        // A good login empties sso_hash, so replaying the same token fails on state rather than on
        // the hash.
        assertEquals("", ann.getAttribute("sso_hash"));
        assertEquals("Invalid SSO state", login(token));
    }

    @Test
    public void j29_staleForgedOrPlainPasswordsAreRefused() throws Exception {
        long now = System.currentTimeMillis();
        // Tokens dated 11,000 ms back or 60,000 ms ahead both fall outside the accepted time
        // window.
        assertEquals("Invalid date specified (too late)!", login(token("raw1", now - 11_000)));
        assertEquals("Invalid date specified (too early)!", login(token("raw2", now + 60_000)));
        String forged = token("raw3", now);
        // Everything up to and including the last "::" is kept and only the hash is replaced, so
        // the raw value and the date still pass and only the hash check fails.
        assertEquals("Invalid SSO credentials!", login(forged.substring(0, forged.lastIndexOf("::") + 2) + "AAAA"));
        assertEquals("Invalid SSO credentials!", login("other::" + now + "::x"));
        assertEquals("Bad SSO!", login("Please login via SSO"));
        // Refused logins do not consume the token, so sso_hash still holds raw3, the last value
        // set.
        assertEquals("raw3", ann.getAttribute("sso_hash"));
    }

    @Test
    public void j30_coreAuthenticatorAlwaysSaysExpired() {
        Exception e = SSOTestHost.asHost(ctx -> {
            try {
                new SSONonSDKCoreAuthenticatorWithExpiredPassword(((WSContextImp) ctx).getWsContext()).authenticate("admin", "admin");
                return null;
            } catch (Exception ex) {
                return ex;
            }
        });
        assertTrue(String.valueOf(e), e instanceof PasswordExpiredException);
    }
}
