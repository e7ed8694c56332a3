package host;

import com.jaldeza.ws.integration.profserv.commons.rule.ProjectSelectorClause;
import com.peltetec.ws.integration.profserv.commons.sample.tridion_filter.LegacyITSForTridion;
import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.properties.SetProperty;
import com.peltetec.ws.integration.profserv.commons.wssdk.notification_delivery.CustomWSNotificationDeliveryComponentWithHtml;
import com.peltetec.ws.integration.profserv.commons.wssdk.trigger.WSAisTriggerNoRecurse;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.component.trigger.WSAisEventType;
import com.peltetec.wssdk.workflow.WSTask;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import testsupport.SSOTestHost;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** The front of the stand-in host, driven over HTTP as a user would: one test per component kind. */
public class FrontTest {
    private static Server server;
    private static String base;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private String token;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 is passed in, so base has to be built from the port Front.port reads back from
        // the running server.
        server = Front.start(0);
        base = "http://127.0.0.1:" + Front.port(server) + "/";
    }

    @AfterClass
    public static void stop() throws Exception { server.stop(); }

    @Before
    public void freshStoreAsAdmin() throws Exception {
        // Tests change shared state: task attributes, the components list and smtpServer.
        // Reloading here is what lets each test see the data file's values, such as designer "Dana
        // Designer" on task 1101, whatever order the tests run in.
        Store.load(Store.dataFile());
        token = login("admin", "wsadmin");
    }

    @Test
    public void login_registeredAuthenticatorDecidesInsteadOfStoredPassword() throws Exception {
        // The token from the Location header must map back to a live admin session in the store.
        assertEquals("admin", Store.get().session(token).getUser().getUsername());
        // translator's stored password matches, but as an SSO user SSOAuthenticator wants a one-time token
        Store.byName(Store.get().users, "translator").setAttribute("isSSO", "true");
        // No Location header means no redirect happened, so login returns null even though the
        // password is right.
        assertNull(login("translator", "translator"));
        assertTrue(post("login", "username", "translator", "password", "translator").body().contains("Login failed"));
    }

    @Test
    public void httpServlet_multipartUploadLandsInTaskFileAttribute() throws Exception {
        String boundary = "frontTestBoundary";
        // Multipart needs CRLF line ends and a final "--boundary--". Without them the servlet
        // would not find the uploadedFile part or the nextStep=upload field.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"nextStep\"\r\n\r\nupload\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"uploadedFile\"; filename=\"report.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "hello\r\n--" + boundary + "--\r\n";
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + "ws_ext?servlet=upload_file_project_attributes"
                        + "&fileAttr=printReadyOriginal&task=1101&token=" + token))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        String stored = task(1101).getAttribute("printReadyOriginal");
        // The stored name only has to end with "_report.txt", because something is put before the
        // uploaded file name. The assertion message is the stored value, so a failure shows what
        // landed.
        assertTrue(stored, stored.endsWith("_report.txt"));
    }

    @Test
    public void humanAction_sampleFormPostsBackAndCompletesStep() throws Exception {
        // checkbox=1101 with selection_scope=task opens the Sample form for task 1101 alone.
        String form = page("ws_ext?servlet=Sample&token=" + token, "checkbox", "1101", "selection_scope", "task");
        assertTrue(form.contains("value=\"Complete\""));
        // 864000000 ms is 10 × 86400000 ms, so the due date is ten days ahead. It is in the US
        // short date form that the form's check parses.
        String due = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(new Date(System.currentTimeMillis() + 864000000L));
        // The form's hidden fields must go back with the answers, or the servlet loses which task
        // and step it is on.
        List<String> fields = new ArrayList<>(hidden(form));
        fields.addAll(Arrays.asList("DUE_DATE", due, "designer", "Eve", "nextStep", "Complete", "comments", "done", "submittedBy", "ok"));
        String validated = page("ws_ext?servlet=Sample&token=" + token, fields.toArray(new String[0]));
        // The first post only validates. The returned page still has to be posted again, as below,
        // before the step completes.
        assertTrue(validated.contains("goComplete"));
        // the validation page posts itself back with its hidden fields
        page("ws_ext?servlet=Sample&token=" + token, hidden(validated).toArray(new String[0]));
        // Only after the second post does task 1101 leave its step for Review and keep designer
        // Eve. Task 1102 is asserted to be at Translate.
        assertEquals("Review", task(1101).getCurrentTaskStep().getWorkflowStep().getName());
        assertEquals("Eve", task(1101).getAttribute("designer"));
        assertEquals("Translate", task(1102).getCurrentTaskStep().getWorkflowStep().getName());
    }

    @Test
    public void hookPage_transportCreatePageShowsProjectTypeTargetScript() throws Exception {
        String create = get("transport?token=" + token + "&page=transport.projects.create");
        // The hook adds the projectType field and the pt_1 script to the create page; the next
        // line checks it leaves the list page alone.
        assertTrue(create.contains("name='projectType'") && create.contains("filterTargetLocales") && create.contains("var pt_1 ="));
        assertFalse(get("transport?token=" + token + "&page=transport.projects.list").contains("var pt_1 ="));
    }

    @Test
    public void hookPage_homeLoadsTheScriptItsUsefulLinksCall() throws Exception {
        String home = get("home?token=" + token);
        // Links on the home page call openStandardWindow, so the page must load general.js and
        // that file must define it.
        assertTrue(home.contains("openStandardWindow(") && home.contains("src='general.js'"));
        assertTrue(get("general.js").contains("function openStandardWindow("));
    }

    @Test
    public void run_actionShowsResultAndWhatChanged() throws Exception {
        // The component is named by its position in Store.get().components, found by index. The
        // param. fields are the action's parameters.
        String result = page("run?token=" + token, "kind", "action", "component", index(SetProperty.class), "ids", "1101",
                "param.attrName", "designer", "param.attrvalue", "Zed");
        assertTrue(result.contains("<b class='value'>Done</b>"));
        // The result page lists each change as old value, an arrow (U+2192), then the new value.
        // Here that reads Dana Designer → Zed.
        assertTrue(result.contains("task 1101 attribute designer: Dana Designer \u2192 Zed"));
        assertEquals("Zed", task(1101).getAttribute("designer"));
    }

    @Test
    public void run_clauseSelectsProjectsOfChosenType() throws Exception {
        String result = page("run?token=" + token, "kind", "clause", "component", index(ProjectSelectorClause.class),
                "clause.projectTypes", "0");
        assertEquals(Arrays.asList("WSProject 101: Sample Group (French (France))", "WSProject 102: Sample Group (German (Germany))"),
                items(result, "selected"));
    }

    @Test
    public void run_filterShowsSegmentsOfAisFile() throws Exception {
        String result = page("run?token=" + token, "kind", "filter", "component", index(LegacyITSForTridion.class),
                "path", "/Projects/Sample/en-US/article.xml");
        assertEquals(Arrays.asList("Welcome", "Hello world."), items(result, "segments"));
    }

    @Test
    public void run_deliveryShowsOutcome() throws Exception {
        // An empty SMTP server makes delivery fail with the host's message rather than trying to
        // send.
        Store.get().smtpServer = "";
        String result = page("run?token=" + token, "kind", "delivery", "component", index(CustomWSNotificationDeliveryComponentWithHtml.class),
                "recipients", "translator", "external", "", "subject", "Hi", "body", "Hello", "attachments", "");
        assertTrue(result.contains("<b id='outcome'>not delivered</b>: Unable to send e-mail! The SMTP server is not configured."));
    }

    @Test
    public void run_aisWriteFiresRegisteredTriggerOnce() throws Exception {
        // This trigger is added to the store's components for this test only; the reload before
        // the next test drops it. It appends "<!--checked-->" to the node's content through
        // rewriteAsset.
        Store.get().components.add(new WSAisTriggerNoRecurse() {
            public void executeNoRecurse(WSContext context, Map parameters, WSAisEventType eventType, WSNode node) {
                try (InputStream in = node.getInputStream()) {
                    rewriteAsset(node, new String(in.readAllBytes(), StandardCharsets.UTF_8) + "<!--checked-->");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        String result = page("run?token=" + token, "kind", "write", "component", "-1", "path", "/Projects/Sample/fr-FR/article.xml",
                "content", "<article>Bonjour</article>");
        // The exact escaped text holds one marker directly before </pre>. If the trigger fired
        // again on its own rewrite, the text would end
        // "…&lt;!--checked--&gt;&lt;!--checked--&gt;</pre>" and this check would fail.
        assertTrue(result.contains("<pre id='after'>&lt;article&gt;Bonjour&lt;/article&gt;&lt;!--checked--&gt;</pre>"));
        assertTrue(result.contains("AIS /Projects/Sample/fr-FR/article.xml property segass_save_fingerprint: (none) \u2192 "));
    }

    // ---- helpers ----

    /** The session token of a login, null when the login fails. */
    private String login(String user, String password) throws Exception {
        Optional<String> location = post("login", "username", user, "password", password).headers().firstValue("Location");
        // For a Location like "home?token=abc" this takes everything after the first "token=",
        // giving "abc".
        return location.map(l -> l.substring(l.indexOf("token=") + "token=".length())).orElse(null);
    }

    private HttpResponse<String> post(String path, String... params) throws Exception {
        return SSOTestHost.post(http, base + path, params);
    }

    private String page(String path, String... params) throws Exception {
        HttpResponse<String> r = post(path, params);
        // The body is the assertion message, so a non-200 status shows the page that caused it.
        assertEquals(r.body(), 200, r.statusCode());
        return r.body();
    }

    private String get(String path) throws Exception {
        // A plain GET with no status check; callers only look at the body.
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The hidden fields of a project dialog page, as name, value pairs. */
    private static List<String> hidden(String html) {
        List<String> ret = new ArrayList<>();
        // The attributes must appear in the order name, type, value, in double quotes. For
        // example, <input name="task" type="hidden" value="1101"> adds "task", "1101".
        Matcher m = Pattern.compile("<input name=\"([^\"]*)\"\\s+type=\"hidden\"\\s+value=\"([^\"]*)\"").matcher(html);
        while (m.find()) ret.addAll(Arrays.asList(m.group(1), m.group(2)));
        return ret;
    }

    private static List<String> items(String html, String listId) {
        // If the list with that id is missing, indexOf gives -1 and substring throws, which fails
        // the test.
        String list = html.substring(html.indexOf("<ol id='" + listId + "'>"));
        List<String> ret = new ArrayList<>();
        // The non-greedy match, limited to the text before the first </ol>, keeps items of later
        // lists out.
        Matcher m = Pattern.compile("<li>(.*?)</li>").matcher(list.substring(0, list.indexOf("</ol>")));
        while (m.find()) ret.add(m.group(1));
        return ret;
    }

    private static String index(Class<?> kind) {
        // The first registered component of that class wins. Its position becomes the "component"
        // form value.
        for (int i = 0; i < Store.get().components.size(); i++) if (kind.isInstance(Store.get().components.get(i))) return String.valueOf(i);
        throw new AssertionError(kind + " is not registered");
    }

    private static WSTask task(int id) { return Store.byId(Store.get().tasks, id); }
}
