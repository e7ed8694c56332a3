// Stand-in host's own part: the front (embedded Jetty on 127.0.0.1) with the login, home, task, hook and run pages that start the registered components (see README: stubs/).
package host;

import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.security.WSAuthenticator;
import com.peltetec.wssdk.component.servlet.WSHttpServlet;
import com.peltetec.wssdk.component.servlet.WSHumanActionServlet;
import com.peltetec.wssdk.component.ui.WSUIHooksComponent;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.workflow.*;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Function;

public class Front extends HttpServlet {
    /** The system property naming the port; 8080 when unset. */
    public static final String PORT_PROPERTY = "host.port";
    private static final List<String> PAGES = Arrays.asList("/home", "/tasks", "/ws_ext", "/transport", "/upload", "/bwb",
            "/sae", "/run", "/log");
    /** The host's own page script: the functions the project's pages call. */
    private static final String GENERAL_JS = "function openStandardWindow(url, name, kind) {\n"
            + "  window.open(url, name, 'width=900,height=700,resizable=yes,scrollbars=yes');\n}\n"
            + "function refreshPage(token) {\n"
            + "  if (window.opener && !window.opener.closed) window.opener.location.reload(); else window.location.reload();\n}\n"
            + "function requestFocus(name) {\n  var e = document.getElementsByName(name)[0];\n  if (e && e.focus) e.focus();\n}\n"
            + "function getDocElement(id) { return document.getElementById(id); }\n"
            + "function displayDatePicker(name) { requestFocus(name); }\n";
    private Store hostStore;
    private com.peltetec.ws.WSContext hostContext;

    /** Starts the front with the data file of the host.data setting and runs until stopped. */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger(PORT_PROPERTY, 8080);
        Server server = start(port);
        if ("127.0.0.1".equals(Store.get().smtpServer)) SmtpSink.start();
        System.out.println("[host] front at http://127.0.0.1:" + port + "/login (users admin/wsadmin, manager/manager, translator/translator)");
        server.join();
    }

    /** Starts the front on 127.0.0.1 at that port (0: a free one). */
    public static Server start(int port) throws Exception {
        Store.get();
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        ServletHolder holder = new ServletHolder(new Front());
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        handler.addServlet(holder, "/*");
        server.setHandler(handler);
        server.start();
        return server;
    }

    /** The port a started front listens on. */
    public static int port(Server server) { return ((ServerConnector) server.getConnectors()[0]).getLocalPort(); }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        req.setCharacterEncoding("UTF-8");
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        if (path.equals("/") || path.equals("/login")) {
            login(req, resp);
            return;
        }
        if (path.equals("/general.js")) {
            resp.setContentType("text/javascript;charset=UTF-8");
            write(resp, GENERAL_JS);
            return;
        }
        if (!PAGES.contains(path)) {
            resp.sendError(404);
            return;
        }
        com.peltetec.ws.WSContext session = Store.get().session(req.getParameter("token"));
        if (session == null) {
            resp.sendRedirect("login");
            return;
        }
        WSContextImp ctx = new WSContextImp(session);
        resp.setContentType("text/html;charset=UTF-8");
        try {
            switch (path) {
                case "/home": home(ctx, req, resp); break;
                case "/tasks": tasks(ctx, resp); break;
                case "/ws_ext": wsExt(ctx, req, resp); break;
                case "/transport": {
                    String pageToken = req.getParameter("page") == null ? "transport.projects.create" : req.getParameter("page");
                    write(resp, page(ctx, "Create projects (transport page " + pageToken + ")", createProjectFields()
                            + snippets(h -> h.generateTransportSnippet(ctx, req, pageToken))));
                    break;
                }
                case "/upload":
                    write(resp, page(ctx, "Upload and create projects", createProjectFields()
                            + snippets(h -> h.generateUploadCreateProjectsPageSnippet(ctx, req))));
                    break;
                case "/bwb":
                    write(resp, page(ctx, "Browser workbench (editor)", editorText(req) + snippets(h -> h.generateBWBSnippet(ctx, req))));
                    break;
                case "/sae":
                    write(resp, page(ctx, "Editor (SAE)", editorText(req) + snippets(h -> h.generateSAESnippet(ctx, req))));
                    break;
                case "/run": RunPage.handle(ctx, req, resp); break;
                default: log(ctx, resp);
            }
        } catch (RuntimeException e) {
            Store.get().log("Front: " + path + " failed: " + e);
            if (resp.isCommitted()) throw e;
            resp.reset();
            resp.setStatus(500);
            resp.setContentType("text/html;charset=UTF-8");
            write(resp, page(ctx, "Error", "<pre>" + esc(stackTrace(e)) + "</pre>"));
        }
    }

    // ---- login ----

    private void login(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Store store = Store.get();
        String error = "";
        String name = req.getParameter("username");
        String password = req.getParameter("password");
        // the SSO page's expired-password form posts newPassword: that is for the login-page hook, not a login
        if ("POST".equals(req.getMethod()) && name != null && password != null && req.getParameter("newPassword") == null) {
            WSUser user = Store.byName(store.users, name);
            String failure = authenticate(user, password);
            if (failure == null) {
                com.peltetec.ws.WSContext session = store.openSession((WSUserImp) user);
                store.log("Login of " + name);
                resp.sendRedirect("home?token=" + session.getWSSession().getId());
                return;
            }
            store.log("Login of " + name + " failed: " + failure);
            error = "<p style='color:red'>Login failed: " + esc(failure) + "</p>";
        }
        WSContextImp ctx = new WSContextImp(hostContext());
        resp.setContentType("text/html;charset=UTF-8");
        write(resp, "<!DOCTYPE html>\n<html><head><title>Host login</title></head><body>\n<h1>Host login</h1>\n" + error
                + "<form method='post' action='login'><table>\n"
                + "<tr><td>User name</td><td><input name='username'></td></tr>\n"
                + "<tr><td>Password</td><td><input type='password' name='password'></td></tr>\n"
                + "</table><input type='submit' value='Log in'></form>\n"
                + "<p>Example users: admin/wsadmin, manager/manager, translator/translator.</p>\n"
                + snippets(h -> h.generateLoginPageSnippet(ctx, req)) + "</body></html>");
    }

    /** Null when the login is good, else why not: the registered authenticator decides, else the stored password. */
    private String authenticate(WSUser user, String password) {
        if (user == null) return "unknown user";
        WSAuthenticator authenticator = first(WSAuthenticator.class);
        if (authenticator == null)
            return ((WSUserImp) user).getUser().getPassword().equals(password) ? null : "wrong password";
        try {
            authenticator.authenticate(new WSContextImp(hostContext()), user, password);
            return null;
        } catch (RuntimeException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** The host's own session (the administrator's), one per store. */
    private synchronized com.peltetec.ws.WSContext hostContext() {
        Store store = Store.get();
        if (hostStore != store) {
            hostStore = store;
            hostContext = store.openSession((WSUserImp) store.user(1));
        }
        return hostContext;
    }

    // ---- host pages ----

    private void home(WSContextImp ctx, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String token = ctx.getSessionToken();
        StringBuilder b = new StringBuilder("<script language=JavaScript src='general.js'></script>\n");
        b.append("<h2>Useful links</h2>\n").append(snippets(h -> h.generateUsefulLinksSnippet(ctx, req)));
        b.append("<h2>Projects</h2>\n<form method='post'><input type='hidden' name='selection_scope' value='project'>\n")
                .append("<table border='1' cellpadding='3'><tr><th></th><th>Project</th><th>Group</th><th>Type</th>")
                .append("<th>Target</th><th>Status</th><th>Tasks (step)</th></tr>\n");
        for (WSProject p : Store.get().projects) {
            StringBuilder steps = new StringBuilder();
            for (WSTask t : p.getTasks()) steps.append(t.getId()).append(" (").append(esc(stepName(t))).append(") ");
            b.append("<tr><td><input type='checkbox' name='checkbox' value='").append(p.getId()).append("'></td><td>")
                    .append(p.getId()).append(" ").append(esc(p.getName())).append("</td><td>").append(p.getProjectGroup().getId())
                    .append(" ").append(esc(p.getProjectGroup().getName())).append("</td><td>").append(esc(String.valueOf(p.getProjectType())))
                    .append("</td><td>").append(esc(p.getTargetLocale().getName())).append("</td><td>").append(p.getProjectStatus())
                    .append("</td><td>").append(steps).append("</td></tr>\n");
        }
        b.append("</table>\n<p>Human-action servlets on every task of the checked projects on a human step: ")
                .append(humanActionButtons(token)).append("</p></form>\n");
        b.append("<h2>Servlets</h2>\n<p>Each opens in a new window, whose opener is this page "
                + "(bulk_project_complete reads the projects checked above).</p>\n<ul>\n");
        StringBuilder options = new StringBuilder();
        for (Object c : Store.get().components)
            if (c instanceof WSHttpServlet) {
                WSHttpServlet s = (WSHttpServlet) c;
                String url = "ws_ext?servlet=" + url(s.getName()) + "&token=" + token;
                b.append("<li><a href='").append(esc(url)).append("' onclick='window.open(this.href); return false;'>")
                        .append(esc(s.getName())).append("</a>: ").append(esc(s.getDescription())).append("</li>\n");
                options.append("<option>").append(esc(s.getName())).append("</option>");
            }
        b.append("</ul>\n<form onsubmit=\"window.open('ws_ext?servlet=' + encodeURIComponent(this.s.value) + '&token=")
                .append(token).append("&' + this.p.value); return false;\">Open <select name='s'>").append(options)
                .append("</select> with the parameters <input name='p' size='50' value='fileName=ips.js'> <input type='submit' value='Open'></form>\n");
        write(resp, page(ctx, "Host home", b.toString()));
    }

    private void tasks(WSContextImp ctx, HttpServletResponse resp) throws IOException {
        StringBuilder b = new StringBuilder("<form method='post'><input type='hidden' name='selection_scope' value='task'>\n"
                + "<table border='1' cellpadding='3'><tr><th></th><th>Task</th><th>Project</th><th>Workflow</th><th>Step</th>"
                + "<th>Status</th><th>Claimant</th><th>Assignees</th><th>Source</th><th>Target</th></tr>\n");
        for (WSTask t : Store.get().tasks) {
            WSTaskStep step = t.getCurrentTaskStep();
            StringBuilder assignees = new StringBuilder();
            if (step != null) for (WSUser u : step.getUserAssignees()) assignees.append(esc(u.getUserName())).append(" ");
            b.append("<tr><td><input type='checkbox' name='checkbox' value='").append(t.getId()).append("'></td><td>").append(t.getId())
                    .append("</td><td>").append(t.getProject().getId()).append("</td><td>").append(esc(t.getWorkflow().getName()))
                    .append("</td><td>").append(esc(stepName(t))).append("</td><td>").append(t.getTaskStatus()).append("</td><td>")
                    .append(step == null || step.getCurrentClaimant() == null ? "" : esc(step.getCurrentClaimant().getUserName()))
                    .append("</td><td>").append(assignees).append("</td><td>").append(esc(t.getSourcePath())).append("</td><td>")
                    .append(esc(((WSAssetTask) t).getTargetPath())).append("</td></tr>\n");
        }
        b.append("</table>\n<p>Human-action servlets on the checked tasks: ").append(humanActionButtons(ctx.getSessionToken()))
                .append("</p></form>\n");
        write(resp, page(ctx, "Tasks", b.toString()));
    }

    private static String humanActionButtons(String token) {
        StringBuilder b = new StringBuilder();
        for (Object c : Store.get().components)
            if (c instanceof WSHumanActionServlet) {
                String name = ((WSHumanActionServlet) c).getName();
                b.append("<button type='submit' formtarget='host_dialog' formaction='").append(esc("ws_ext?servlet=" + url(name) + "&token=" + token))
                        .append("'>").append(esc(name)).append("</button> ");
            }
        return b.toString();
    }

    /** The fields of the host's project creation page that the hooks' scripts work on. */
    private static String createProjectFields() {
        StringBuilder b = new StringBuilder("<form method='post'><p>Project type <select name='projectType'>");
        for (WSProjectType t : Store.get().projectTypes)
            b.append("<option value='").append(t.getId()).append("'>").append(esc(t.getName())).append("</option>");
        b.append("</select></p>\n<p>Target locales:");
        for (WSLocale l : Store.get().locales)
            b.append(" <label><input type='checkbox' name='targetLocales' value='").append(l.getId()).append("'>")
                    .append(esc(l.getName())).append("</label>");
        return b.append("</p></form>\n").toString();
    }

    private static String editorText(HttpServletRequest req) {
        String id = req.getParameter("task");
        WSTask task = id == null ? null : Store.byId(Store.get().tasks, Integer.parseInt(id));
        if (task == null) return "<p>(Add task=&lt;id&gt; to open a task's target file.)</p>\n";
        String text;
        try {
            text = new String(Files.readAllBytes(Store.get().aisFile(((WSAssetTask) task).getTargetPath()).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            text = "(no target file yet)";
        }
        return "<p>Task " + task.getId() + ": " + esc(((WSAssetTask) task).getTargetPath()) + "</p>\n<pre>" + esc(text) + "</pre>\n";
    }

    private void log(WSContextImp ctx, HttpServletResponse resp) throws IOException {
        StringBuilder b = new StringBuilder("<h2>Host log</h2>\n<ol>\n");
        synchronized (Store.get().log) {
            for (String line : Store.get().log) b.append("<li>").append(esc(line)).append("</li>\n");
        }
        b.append("</ol>\n<h2>Notifications sent</h2>\n");
        synchronized (Store.get().notifications) {
            for (Store.Notification n : Store.get().notifications)
                b.append("<pre>").append(esc(n.toString())).append(n.attachments == null || n.attachments.length == 0 ? ""
                        : "\n\nAttachments: " + esc(Arrays.toString(n.attachments))).append("</pre><hr>\n");
        }
        write(resp, page(ctx, "Host log", b.toString()));
    }

    // ---- ws_ext: the registered servlets ----

    private void wsExt(WSContextImp ctx, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String name = req.getParameter("servlet");
        Object servlet = null;
        for (Object c : Store.get().components)
            if (c instanceof WSHttpServlet && ((WSHttpServlet) c).getName().equals(name)
                    || c instanceof WSHumanActionServlet && ((WSHumanActionServlet) c).getName().equals(name)) {
                servlet = c;
                break;
            }
        if (servlet == null) {
            resp.sendError(404, "No servlet named " + name + " is registered");
            return;
        }
        saveUploads(req);
        if (servlet instanceof WSHttpServlet) {
            ((WSHttpServlet) servlet).handle(ctx, req, resp);
            return;
        }
        WSAssetTask[] tasks = namedTasks(req);
        if (tasks.length == 0) {
            write(resp, page(ctx, name, "<p>No tasks: check tasks on the Tasks page, or projects on the Home page, first.</p>"));
            return;
        }
        WSHumanActionServlet human = (WSHumanActionServlet) servlet;
        synchronized (human) {
            WSTaskStep step = tasks[0].getCurrentTaskStep();
            human.setTransitions(step == null ? new WSWorkflowTransition[0] : step.getWorkflowStep().getTransitions());
            human.handle(ctx, tasks, req, resp);
        }
    }

    /**
     * The tasks a human-action request names, as the dialogs carry them: the "checkbox" values are task ids, or project
     * ids when selection_scope (or forced_selection_scope with forced_selection) is "project"; a project stands for every
     * active task of it on a human step.
     */
    static WSAssetTask[] namedTasks(HttpServletRequest req) {
        Store store = Store.get();
        boolean forced = "project".equals(req.getParameter("forced_selection_scope"));
        boolean projects = forced || "project".equals(req.getParameter("selection_scope"));
        String[] ids = forced ? new String[]{req.getParameter("forced_selection")} : req.getParameterValues("checkbox");
        Set<WSTask> tasks = new LinkedHashSet<>();
        for (String id : ids == null ? new String[0] : ids) {
            if (projects) {
                WSProject p = Store.byId(store.projects, Integer.parseInt(id));
                if (p != null)
                    for (WSTask t : p.getActiveTasks()) if (t.getCurrentTaskStep() instanceof WSHumanTaskStep) tasks.add(t);
            } else {
                WSTask t = Store.byId(store.tasks, Integer.parseInt(id));
                if (t != null) tasks.add(t);
            }
        }
        return tasks.toArray(new WSAssetTask[0]);
    }

    /** Saves each uploaded file and puts its absolute path into the HTTP session under the field name. */
    private static void saveUploads(HttpServletRequest req) throws IOException, ServletException {
        String type = req.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) return;
        File dir = new File(Store.get().temporaryDirectory(), "uploads");
        dir.mkdirs();
        for (Part part : req.getParts()) {
            String fileName = part.getSubmittedFileName();
            if (fileName == null || fileName.isEmpty()) continue;
            // <unique>.<name>: the project drops the part up to the first dot to get the name back
            File saved = new File(dir, "upload" + System.nanoTime() + "." + new File(fileName.replace('\\', '/')).getName());
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, saved.toPath());
            }
            req.getSession().setAttribute(part.getName(), saved.getAbsolutePath());
            Store.get().log("Upload " + fileName + " saved as " + saved.getAbsolutePath());
        }
    }

    // ---- helpers ----

    static <T> T first(Class<T> kind) {
        for (Object c : Store.get().components) if (kind.isInstance(c)) return kind.cast(c);
        return null;
    }

    /** What every registered UI hook gives for one snippet method, one after the other. */
    static String snippets(Function<WSUIHooksComponent, String> snippet) {
        StringBuilder b = new StringBuilder();
        for (Object c : Store.get().components)
            if (c instanceof WSUIHooksComponent) {
                try {
                    String html = snippet.apply((WSUIHooksComponent) c);
                    if (html != null) b.append(html).append('\n');
                } catch (RuntimeException e) {
                    b.append("<pre>").append(esc(c.getClass().getName() + ": " + stackTrace(e))).append("</pre>\n");
                }
            }
        return b.toString();
    }

    static String stepName(WSTask t) {
        return t.getCurrentTaskStep() == null ? "(finished)" : t.getCurrentTaskStep().getWorkflowStep().getName();
    }

    /** A host page with the navigation links. */
    static String page(WSContextImp ctx, String title, String body) {
        String t = "?token=" + ctx.getSessionToken();
        String task = Store.get().tasks.isEmpty() ? "" : "&task=" + Store.get().tasks.get(0).getId();
        return "<!DOCTYPE html>\n<html><head><title>" + esc(title) + "</title></head><body>\n<p><a href='home" + t + "'>Home</a> | "
                + "<a href='tasks" + t + "'>Tasks</a> | <a href='run" + t + "'>Run</a> | <a href='log" + t + "'>Log</a> | "
                + "<a href='transport" + t + "'>Transport (create projects)</a> | <a href='upload" + t + "'>Upload/create projects</a> | "
                + "<a href='bwb" + t + task + "'>BWB editor</a> | <a href='sae" + t + task + "'>SAE editor</a> | "
                + "<a href='login'>Log out</a> | " + esc(ctx.getUser().getUserName()) + "</p>\n<h1>" + esc(title) + "</h1>\n"
                + body + "</body></html>";
    }

    static void write(HttpServletResponse resp, String html) throws IOException { resp.getWriter().write(html); }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String url(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String stackTrace(Throwable e) {
        java.io.StringWriter w = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }
}
