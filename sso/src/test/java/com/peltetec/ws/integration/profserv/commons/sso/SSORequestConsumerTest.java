/*
 * Builds the host's login page by joining the login-page snippets of every registered UI hook for
 * a request made from name/value pairs, then reads JavaScript variables back out of it. The tests
 * cover a signed SAML response that provisions a user and hands back a one-time token, quoting of
 * names and parser errors, the redirect to the identity provider, the expired-password form and
 * the command-line main.
 */
package com.peltetec.ws.integration.profserv.commons.sso;

import com.peltetec.ws.integration.profserv.commons.sso.nonsdk.NonSDK_PasswordExpiredHandler;
import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.wssdk.component.ui.WSUIHooksComponent;
import com.peltetec.wssdk.user.WSUser;
import host.Store;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import testsupport.SSOTestHost;
import testsupport.TestIdentityProvider;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** J79, J80, J38: the SSO login page (the example's registered login-page hook) and SSORequestConsumer.main. */
public class SSORequestConsumerTest {
    private Store store;

    @Before
    public void fresh() throws Exception { store = SSOTestHost.fresh(); }

    @After
    public void expiryOff() { NonSDK_PasswordExpiredHandler.enablePasswordExpiration(-1); }

    /** The host's login page: the snippets of its registered login-page hooks, for a request with these parameters. */
    private String loginPage(String... params) {
        // A new request with the same parameters is built for each hook, so no hook sees a request
        // already read by another.
        return SSOTestHost.asHost(ctx -> {
            StringBuilder page = new StringBuilder();
            for (Object c : store.components)
                if (c instanceof WSUIHooksComponent)
                    page.append(((WSUIHooksComponent) c).generateLoginPageSnippet(ctx, SSOTestHost.request(params)));
            return page.toString();
        });
    }

    private static String var(String page, String name) {
        // The value must be single-quoted on one line with no quote inside it. An escaped quote
        // such as o\'neil therefore cannot match, and that case is checked with contains instead.
        // A missing variable fails the test and prints the page.
        Matcher m = Pattern.compile("var " + name + " = '([^'\\n]*)';").matcher(page);
        assertTrue(name + " in " + page, m.find());
        return m.group(1);
    }

    /**
     * The cast to the implementation type gives access to the underlying host user, its password
     * and its authentication info.
     */
    private WSUserImp user(String name) { return (WSUserImp) Store.byName(store.users, name); }

    @Test
    public void j79_signedResponseProvisionsTheUserWithAOneTimeToken() throws Exception {
        String response = TestIdentityProvider.trusted().response("id", "idp-79", "username", "ann", "email", "ann@example.org",
                "firstName", "Ann", "lastName", "Lee");
        // An "sso" parameter with an empty value marks the request as the identity provider's
        // post, as "login?sso" does over HTTP.
        String page = loginPage("sso", "", "SAMLResponse", response);

        WSUserImp ann = user("ann");
        assertNotNull(page, ann);
        assertEquals("true", ann.getAttribute("isSSO"));
        assertEquals("idp-79", ann.getAttribute("ssoId"));
        assertEquals("Ann Lee ann@example.org Translator",
                ann.getFirstName() + " " + ann.getLastName() + " " + ann.getEmail() + " " + ann.getUserType().getName());
        assertEquals("ann", var(page, "ssoUser"));
        // The page's raw token is the stored sso_hash, and ssoDate is the time in milliseconds
        // used in the hash. The page therefore carries every part of the raw::date::hash password.
        assertEquals(ann.getAttribute("sso_hash"), var(page, "ssoRawToken"));
        assertTrue(page.contains("ssoLoginForm"));
        // the encoded token is one line (MENDS 21) and matches the one-time hash
        assertEquals(SSORequestConsumer.getHashedPassword(ann, ann.getAttribute("sso_hash"), new Date(Long.parseLong(var(page, "ssoDate")))),
                var(page, "ssoEncodedToken"));
    }

    @Test
    public void j79_userNameAndErrorsAreQuotedForThePage() throws Exception {
        String response = TestIdentityProvider.trusted().response("id", "idp-79b", "username", "o'neil", "email", "o@example.org",
                "firstName", "Pat", "lastName", "O'Neil");
        String page = loginPage("sso", "", "SAMLResponse", response);
        assertNotNull(page, user("o'neil"));
        // A single quote in the user name is backslash-escaped so it cannot end the JavaScript
        // string.
        assertTrue(page, page.contains("var ssoUser = 'o\\'neil';"));

        // a malformed response: the parser's message, which names the response's own tags, is text on the page
        String broken = java.util.Base64.getEncoder().encodeToString("<Response><Assertion></Response>".getBytes());
        page = loginPage("sso", "", "SAMLResponse", broken);
        assertTrue(page, page.contains("&quot;&lt;/Assertion&gt;&quot;"));
        assertFalse(page, page.contains("</Assertion>"));
    }

    @Test
    public void j79_ssoWithoutAResponseRedirectsToTheIdentityProvider() {
        String page = loginPage("sso", "");
        // With "sso" but no SAMLResponse, the page turns on the automatic redirect to the sample
        // authorization's login address.
        assertTrue(page, page.contains("autoRedirect = true;"));
        assertTrue(page.contains("var redirectTo = 'https://idp.example/saml/sso';"));
    }

    @Test
    public void j80_expiredPasswordShowsTheFormAndIsChangedThere() {
        NonSDK_PasswordExpiredHandler.enablePasswordExpiration(90);
        WSUserImp translator = user("translator");
        // 100 days of 86,400,000 ms each puts the last change past the 90-day limit enabled above.
        translator.getUser().getUserAuthenticationInfo().setPwdModDate(new Date(System.currentTimeMillis() - 100 * 86_400_000L));

        String page = loginPage("username", "translator", "password", "translator");
        // The right old password alone only flags the form as expired for that user; no password
        // is changed.
        assertTrue(page, page.contains("expired = true;expiredUser = 'translator';"));

        // The old password together with a matching new and confirm password changes it during
        // this same page request.
        page = loginPage("username", "translator", "password", "translator", "newPassword", "n3w-pass", "confirmPassword", "n3w-pass");
        assertEquals("n3w-pass", translator.getUser().getPassword());
        // the page no longer shows the change as failed, nor asks for it again
        assertTrue(page, page.contains("var expiredFailed = false;"));
        assertFalse(page, page.contains("expiredFailed = true"));
        assertTrue(page, page.contains("'>\nexpired = false;\n</script>"));
        assertFalse(NonSDK_PasswordExpiredHandler.isPasswordExpired(translator));
    }

    @Test
    public void j80_refusedChangeIsExplainedOnThePage() {
        NonSDK_PasswordExpiredHandler.enablePasswordExpiration(90);
        WSUserImp translator = user("translator");
        translator.getUser().getUserAuthenticationInfo().setPwdModDate(new Date(System.currentTimeMillis() - 100 * 86_400_000L));

        // A wrong old password refuses the change, puts the handler's message into passwordDetails
        // and leaves the stored password as it was.
        String page = loginPage("username", "translator", "password", "wrong", "newPassword", "n3w-pass", "confirmPassword", "n3w-pass");
        // MENDS 8: the script declares the variable it sets (and sso.js reads)
        assertTrue(page, page.contains("var passwordDetails;"));
        assertTrue(page, page.contains("expiredFailed = true;passwordDetails = 'Old password is incorrect!';"));
        assertEquals("translator", translator.getUser().getPassword());
    }

    @Test
    public void j80_pageWithoutAUserShowsNormallyWhileExpiryIsOn() {
        // MENDS 20: no username means no user, which is not expired
        NonSDK_PasswordExpiredHandler.enablePasswordExpiration(90);
        // With no parameters there is no user to be expired, so no error span and no expired flag
        // appear, though the expired-form markup is still there.
        String page = loginPage();
        assertFalse(page, page.contains("<span style='color:red'>"));
        assertFalse(page.contains("expired = true"));
        assertTrue(page.contains("ssoExpiredForm"));
    }

    @Test
    public void j38_mainPrintsAHundredHashesAsAdmin() {
        // the program logs in with the password it names; give the store's admin that password
        user("admin").setPassword("<password>");
        String out = SSOTestHost.stdout(() -> SSORequestConsumer.main(new String[0]));
        String[] lines = out.trim().split("\n");
        // The last of the 201 lines is the host's commit message for admin. The line at index 1
        // must be 27 base64 characters plus one pad sign, which encode 20 bytes.
        assertEquals(out, 201, lines.length);
        assertTrue(lines[1].matches("[A-Za-z0-9+/]{27}="));
        assertEquals("[host] Transaction committed for admin", lines[200]);
    }
}
