/*
 * Calls the impersonation servlet directly with requests built by TestHost and returns the
 * response body as text. One test creates an administrator named boss, reads the user picker,
 * submits a choice and resolves the token it gets back to find which user the new session belongs
 * to. The other test checks the refusal for a non-admin and the exception for the built-in admin.
 */
package com.peltetec.ws.integration.profserv.commons.sample.impersonation;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import com.peltetec.wssdk.WSRuntimeException;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** J19 "impersonate_user": only administrators with an id of 1000 or more may use it (ids below are refused by design). */
public class ImpersonateUserServletTest {
    @Before
    public void fresh() { TestHost.fresh(); }

    private static String get(WSContext ctx, String... params) {
        // Checked exceptions from handle are wrapped so lambdas can call this helper; runtime
        // exceptions pass through unchanged so a test can catch WSRuntimeException by type.
        try {
            HttpServletResponse response = TestHost.response();
            new ImpersonateUserServlet().handle(ctx, TestHost.request(params), response);
            return TestHost.text(response);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void j19_adminPicksTranslatorAndPopupOpensHisNewSession() {
        // Creates a new administrator because the built-in admin's id is below 1000 and is
        // refused.
        TestHost.asAdmin(ctx -> ctx.getUserManager().createUser("boss", "boss", "Bo", "Boss",
                ctx.getUserManager().getUserType("Administrator")));
        String token = TestHost.as("boss", ctx -> {
            String picker = get(ctx);
            assertTrue(picker.contains("<option value='1000' >translator - Translator</option>"));
            // The picker must not list the acting user.
            assertFalse(picker.contains("boss - Administrator"));
            // The new session token is read from the window.open call in the page that the
            // selection post returns.
            Matcher m = Pattern.compile("window.open\\('home\\?token=([^']+)'\\)")
                    .matcher(get(ctx, "impersonateUser", "1000", "submittedBy", "selectUser"));
            assertTrue(m.find());
            // Impersonating must open a separate session rather than reuse the caller's token.
            assertNotEquals(ctx.getSessionToken(), m.group(1));
            return m.group(1);
        });
        String[] user = new String[1];
        // Resolves the token in its own context to read which user the session belongs to.
        WSContextManager.runWithToken(token, ctx -> { user[0] = ctx.getUser().getUserName(); return true; });
        assertEquals("translator", user[0]);
    }

    @Test
    public void j19_nonAdminIsRefusedAndLowIdsAreIllegal() {
        assertEquals("Impersonation not supported for this user!", TestHost.as("translator", ctx -> get(ctx)));
        try {
            // The built-in admin gets an exception with the message "Illegal request", not a page.
            TestHost.asAdmin(ctx -> get(ctx));
            fail();
        } catch (WSRuntimeException e) {
            assertEquals("Illegal request", e.getMessage());
        }
    }
}
