/*
 * Gives tests a freshly loaded store and a way to run code as a named user and get its result. It
 * also builds Mockito servlet requests and responses. Requests answer parameter calls from an
 * ordered map of names to values and share one session whose attributes live in a plain map.
 * Responses write into a StringWriter and a byte buffer, which text and bytes read back; both look
 * the response up in a weak map, so only responses made by response() can be read.
 */
package testsupport;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import host.Store;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.*;
import java.util.function.Function;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

/** Test helpers: a fresh stand-in host from the example data, contexts, and mocked servlet requests. */
public class TestHost {
    /** A fresh store from stubs/data/host.xml. */
    public static Store fresh() { return Store.load(Store.dataFile()); }

    /** Runs f as the user, logged in with the password the store holds for it, and returns its result. */
    private static String password(String user) {
        // Finds the user by name in the loaded store and reads its password through the
        // implementation class; returns null when no user matches.
        for (com.peltetec.wssdk.user.WSUser u : Store.get().users)
            if (u.getUserName().equals(user)) return ((com.peltetec.ws.sdkcore.user.WSUserImp) u).getUser().getPassword();
        return null;
    }

    /**
     * runAsUser takes a callback, so the result is collected in a list and its first entry
     * returned; if the callback never ran, get(0) throws IndexOutOfBoundsException.
     */
    public static <T> T as(String user, Function<WSContext, T> f) {
        List<T> out = new ArrayList<>();
        WSContextManager.runAsUser(user, password(user), ctx -> { out.add(f.apply(ctx)); return true; });
        return out.get(0);
    }

    public static <T> T asAdmin(Function<WSContext, T> f) { return as("admin", f); }

    /** A request with these parameters (name, value, name, value, ...; repeat a name for several values) and a session. */
    public static HttpServletRequest request(String... params) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        // Repeating a name appends to its list: "c","a","c","v" gives c to [a, v], so getParameter
        // returns a and getParameterValues returns both. The LinkedHashMap keeps first-seen name
        // order for getParameterNames and getParameterMap.
        for (int i = 0; i < params.length; i += 2) map.computeIfAbsent(params[i], k -> new ArrayList<>()).add(params[i + 1]);
        HttpServletRequest r = mock(HttpServletRequest.class);
        when(r.getParameter(anyString())).thenAnswer(a -> {
            List<String> v = map.get(a.<String>getArgument(0));
            return v == null ? null : v.get(0);
        });
        when(r.getParameterValues(anyString())).thenAnswer(a -> {
            List<String> v = map.get(a.<String>getArgument(0));
            return v == null ? null : v.toArray(new String[0]);
        });
        // A new map is built on each call, so a caller that changes it leaves the request's
        // parameters unchanged.
        when(r.getParameterMap()).thenAnswer(a -> {
            Map<String, String[]> m = new LinkedHashMap<>();
            map.forEach((k, v) -> m.put(k, v.toArray(new String[0])));
            return m;
        });
        when(r.getParameterNames()).thenAnswer(a -> Collections.enumeration(map.keySet()));
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute(anyString())).thenAnswer(a -> attributes.get(a.<String>getArgument(0)));
        // setAttribute and removeAttribute change the same map that getAttribute reads, and both
        // getSession forms return the one session, so attributes set during a test stay visible to
        // later calls on this request.
        doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1))).when(session).setAttribute(anyString(), any());
        doAnswer(a -> attributes.remove(a.<String>getArgument(0))).when(session).removeAttribute(anyString());
        when(r.getSession()).thenReturn(session);
        when(r.getSession(anyBoolean())).thenReturn(session);
        when(r.getHeader(anyString())).thenReturn(null);
        when(r.getRequestURI()).thenReturn("/ws_ext");
        when(r.getMethod()).thenReturn("POST");
        return r;
    }

    /** A response whose text and bytes can be read back with text(response) and bytes(response). */
    public static HttpServletResponse response() throws Exception {
        HttpServletResponse r = mock(HttpServletResponse.class);
        StringWriter text = new StringWriter();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // thenReturn hands back the same PrintWriter on every call, so all writes land in one
        // StringWriter.
        when(r.getWriter()).thenReturn(new PrintWriter(text, true));
        // Only write(int) is implemented; bulk writes fall back to OutputStream's per-byte loop
        // and end up in the same buffer.
        when(r.getOutputStream()).thenReturn(new ServletOutputStream() {
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
            public void write(int b) { bytes.write(b); }
        });
        OUT.put(r, new Object[]{text, bytes});
        return r;
    }

    /**
     * Weak keys let responses a test drops be collected; entry 0 holds the text and entry 1 the
     * bytes.
     */
    private static final Map<HttpServletResponse, Object[]> OUT = new WeakHashMap<>();

    public static String text(HttpServletResponse r) { return OUT.get(r)[0].toString(); }

    public static byte[] bytes(HttpServletResponse r) { return ((ByteArrayOutputStream) OUT.get(r)[1]).toByteArray(); }
}
