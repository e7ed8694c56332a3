package testsupport;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import host.Store;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Function;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

/** Test helpers for sso: a fresh stand-in host that trusts the test identity provider, contexts, requests. */
public class SSOTestHost {
    /** A fresh store from stubs/data/host.xml, with the test identity provider's certificate in AIS /Customization/saml. */
    public static Store fresh() throws Exception {
        Store store = Store.load(Store.dataFile());
        Files.write(store.aisFile("/Customization/saml/idp.cer").toPath(), TestIdentityProvider.trusted().certificate().getEncoded());
        return store;
    }

    private static String password(String user) {
        for (com.peltetec.wssdk.user.WSUser u : Store.get().users)
            if (u.getUserName().equals(user)) return ((com.peltetec.ws.sdkcore.user.WSUserImp) u).getUser().getPassword();
        return null;
    }

    /** Runs f as the user, logged in with the password the store holds for it, and returns its result. */
    public static <T> T as(String user, Function<WSContext, T> f) {
        List<T> out = new ArrayList<>();
        WSContextManager.runAsUser(user, password(user), ctx -> { out.add(f.apply(ctx)); return true; });
        return out.get(0);
    }

    /** The host's own context (its administrator), as the host passes it to login-page hooks and authenticators. */
    public static <T> T asHost(Function<WSContext, T> f) { return as("admin", f); }

    /** A request with these parameters (name, value, name, value, ...) and a session. */
    public static HttpServletRequest request(String... params) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
        HttpServletRequest r = mock(HttpServletRequest.class);
        when(r.getParameter(anyString())).thenAnswer(a -> map.get(a.<String>getArgument(0)));
        when(r.getParameterValues(anyString())).thenAnswer(a -> {
            String v = map.get(a.<String>getArgument(0));
            return v == null ? null : new String[]{v};
        });
        HttpSession session = mock(HttpSession.class);
        when(r.getSession()).thenReturn(session);
        when(r.getSession(anyBoolean())).thenReturn(session);
        when(r.getRequestURI()).thenReturn("/login");
        when(r.getMethod()).thenReturn("POST");
        return r;
    }

    /** Posts the parameters (name, value, name, value, ...) to url as a form, as a browser does. */
    public static HttpResponse<String> post(HttpClient http, String url, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** What r printed to System.out. */
    public static String stdout(Runnable r) {
        PrintStream before = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            System.setOut(before);
        }
        return bytes.toString();
    }
}
