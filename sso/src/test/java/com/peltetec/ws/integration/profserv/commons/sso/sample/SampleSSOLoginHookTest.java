/*
 * Runs the sample end to end over HTTP. A Jetty server from Front starts once for the class on a
 * free port, and each test resets the host store. The identity provider's post to login?sso
 * returns a page with the one-time token. The test then posts the login form the way the page
 * script would, and checks the session behind the redirect.
 */
package com.peltetec.ws.integration.profserv.commons.sso.sample;

import host.Front;
import host.Store;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import testsupport.SSOTestHost;
import testsupport.TestIdentityProvider;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** The example end to end on the stand-in host's front: the identity provider's post to login?sso logs the user in. */
public class SampleSSOLoginHookTest {
    private static Server server;
    private static String base;
    /**
     * The client is fixed to HTTP/1.1.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server pick a free port; Front.port reads back the port it chose to
        // build the base address.
        server = Front.start(0);
        base = "http://127.0.0.1:" + Front.port(server) + "/";
    }

    @AfterClass
    public static void stop() throws Exception { server.stop(); }

    @Before
    public void fresh() throws Exception { SSOTestHost.fresh(); }

    private HttpResponse<String> post(String path, String... params) throws Exception {
        return SSOTestHost.post(http, base + path, params);
    }

    private static String var(String page, String name) {
        Matcher m = Pattern.compile("var " + name + " = '([^'\\n]*)';").matcher(page);
        assertTrue(name + " in " + page, m.find());
        return m.group(1);
    }

    @Test
    public void j79_identityProviderPostToLoginEndsWithTheUserLoggedIn() throws Exception {
        String response = TestIdentityProvider.trusted().response("id", "idp-e2e", "username", "ann", "email", "ann@example.org",
                "firstName", "Ann", "lastName", "Lee");
        String page = post("login?sso", "SAMLResponse", response).body();

        // what sso.js does on load: post the page's ssoLoginForm to "login" with the one-time token
        assertTrue(page, page.contains("<form id=\"ssoLoginForm\" method=\"post\" action=\"login\""));
        // The password is raw::date::encoded, the same three-part form the authenticator expects.
        String password = var(page, "ssoRawToken") + "::" + var(page, "ssoDate") + "::" + var(page, "ssoEncodedToken");
        HttpResponse<String> login = post("login", "username", var(page, "ssoUser"), "password", password);
        // A successful login answers with a redirect that carries the session token. With no
        // Location header the body is kept instead, so a failure message shows why.
        String location = login.headers().firstValue("Location").orElse("none: " + login.body());
        assertTrue(location, location.contains("home?token="));
        // The text after "token=" (6 characters) is the session key, whose user must be the one
        // the response named.
        assertEquals("ann", Store.get().session(location.substring(location.indexOf("token=") + 6)).getUser().getUsername());

        // the token and the response are good once
        assertTrue(post("login", "username", "ann", "password", password).body().contains("Login failed: "));
        String again = post("login?sso", "SAMLResponse", response).body();
        // A reposted SAML response is refused as consumed, and the page holds no user for a second
        // login.
        assertTrue(again, again.contains("SAML request is already consumed!"));
        assertFalse(again.contains("var ssoUser"));
    }
}
