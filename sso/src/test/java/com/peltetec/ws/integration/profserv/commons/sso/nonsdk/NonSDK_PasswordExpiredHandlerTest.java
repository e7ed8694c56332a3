/*
 * Tests n-day password expiry, password change and how SSOAuthenticator refuses an expired
 * password. Setup dates the translator's last change 100 days back (100 × 86,400,000 ms), which is
 * past the 90-day limit once that limit is enabled. Expiry is static, so the after-hook switches
 * it off again. Logins go through the authenticator in the host context and give back "ok" or the
 * refusal message.
 */
package com.peltetec.ws.integration.profserv.commons.sso.nonsdk;

import com.peltetec.ws.integration.profserv.commons.sso.SSOAuthenticator;
import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.wssdk.WSAuthenticatorException;
import host.Store;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import testsupport.SSOTestHost;

import java.util.Date;

import static org.junit.Assert.*;

/** J87: NonSDK_PasswordExpiredHandler: n-day password expiry, off until enabled, and password change. */
public class NonSDK_PasswordExpiredHandlerTest {
    private WSUserImp translator;

    @Before
    public void fresh() throws Exception {
        Store store = SSOTestHost.fresh();
        translator = (WSUserImp) Store.byName(store.users, "translator");
        translator.getUser().getUserAuthenticationInfo().setPwdModDate(new Date(System.currentTimeMillis() - 100 * 86_400_000L));
    }

    @After
    public void expiryOff() { NonSDK_PasswordExpiredHandler.enablePasswordExpiration(-1); }

    /** The host's login through the registered authenticator: "ok" or the refusal. */
    private String login(String password) {
        return SSOTestHost.asHost(ctx -> {
            try {
                new SSOAuthenticator().authenticate(ctx, translator, password);
                return "ok";
            } catch (WSAuthenticatorException e) {
                return e.getMessage();
            }
        });
    }

    @Test
    public void j87_oldPasswordExpiresOnceEnabledUntilChanged() {
        // Before enabling, even a 100-day-old password is not expired.
        assertFalse(NonSDK_PasswordExpiredHandler.isPasswordExpired(translator));
        NonSDK_PasswordExpiredHandler.enablePasswordExpiration(90);
        assertTrue(NonSDK_PasswordExpiredHandler.isPasswordExpired(translator));
        // After enabling, the correct password is refused with the expiry message rather than
        // accepted.
        assertEquals("Expired Password", login("translator"));

        // updatePassword returns true, stores the new password, and the authenticator then accepts
        // that password.
        assertTrue(NonSDK_PasswordExpiredHandler.updatePassword(translator, "translator", "n3w-pass", "n3w-pass"));
        assertEquals("n3w-pass", translator.getUser().getPassword());
        assertEquals("ok", login("n3w-pass"));
    }

    @Test
    public void j87_ssoUsersAndRecentPasswordsDoNotExpire() {
        NonSDK_PasswordExpiredHandler.enablePasswordExpiration(90);
        // A change dated 90 days back does not count as expired under a 90-day limit.
        translator.getUser().getUserAuthenticationInfo().setPwdModDate(new Date(System.currentTimeMillis() - 90 * 86_400_000L));
        assertFalse(NonSDK_PasswordExpiredHandler.isPasswordExpired(translator));
        // A change dated at time zero is far past any limit, yet isSSO "true" exempts the user.
        translator.getUser().getUserAuthenticationInfo().setPwdModDate(new Date(0));
        translator.setAttribute("isSSO", "true");
        assertFalse(NonSDK_PasswordExpiredHandler.isPasswordExpired(translator));
    }

    @Test
    public void j87_badChangesAreRefused() {
        // Each row holds old, new and confirm passwords and the expected refusal: reusing the
        // current password, a wrong old password, and a confirm that differs.
        String[][] cases = {{"translator", "translator", "translator", "Cannot re-use your current password!"},
                {"wrong", "n3w", "n3w", "Old password is incorrect!"}, {"translator", "n3w", "n3x", "New password is incorrect!"}};
        for (String[] c : cases) {
            try {
                NonSDK_PasswordExpiredHandler.updatePassword(translator, c[0], c[1], c[2]);
                fail(c[3]);
            } catch (WSAuthenticatorException e) {
                assertEquals(c[3], e.getMessage());
            }
        }
        // None of the refused changes touched the stored password.
        assertEquals("translator", translator.getUser().getPassword());
    }
}
