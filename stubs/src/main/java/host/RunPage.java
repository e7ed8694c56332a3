// Stand-in host's own part: the front's run page, running automatic actions, selector clauses, filters, the notification delivery component and AIS writes (with the triggers) against the live store (see README: stubs/).
package host;

import com.peltetec.ws.filters.Filter;
import com.peltetec.ws.filters.FilterConfig;
import com.peltetec.ws.filters.FilterInfo;
import com.peltetec.ws.issue.Issue;
import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.ws.segment.SegmentedDocument;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.component.WSParameter;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.component.autoaction.WSProjectAutomaticAction;
import com.peltetec.wssdk.component.autoaction.WSProjectGroupAutomaticAction;
import com.peltetec.wssdk.component.autoaction.WSTaskAutomaticAction;
import com.peltetec.wssdk.component.filter.WSFilter;
import com.peltetec.wssdk.component.filter.WSSegmentWriter;
import com.peltetec.wssdk.component.notification.WSNotificationDeliveryComponent;
import com.peltetec.wssdk.component.notification.WSNotificationDeliveryException;
import com.peltetec.wssdk.component.notification.WSNotificationDeliveryMessage;
import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptor;
import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptorType;
import com.peltetec.wssdk.component.rule.WSSelectorClauseComponent;
import com.peltetec.wssdk.component.rule.WSSelectorParameterDescriptor;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSListClauseParameterValue;
import com.peltetec.wssdk.component.trigger.WSAisTrigger;
import com.peltetec.wssdk.rule.WSRule;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectGroup;
import com.peltetec.wssdk.workflow.WSTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import static host.Front.esc;

public class RunPage {
    static void handle(WSContextImp ctx, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if ("POST".equals(req.getMethod()) && req.getParameter("kind") != null) result(ctx, req, resp);
        else Front.write(resp, Front.page(ctx, "Run components", forms(ctx)));
    }

    // ---- the forms ----

    private static String forms(WSContextImp ctx) {
        Store store = Store.get();
        List<Object> cs = store.components;
        StringBuilder b = new StringBuilder("<p>Each form runs one component as you, against the live store, and shows the "
                + "result and what changed.</p>\n<h2>Automatic actions</h2>\n");
        for (int i = 0; i < cs.size(); i++) {
            Object c = cs.get(i);
            String objects = c instanceof WSTaskAutomaticAction ? "Task ids" : c instanceof WSProjectAutomaticAction ? "Project ids"
                    : c instanceof WSProjectGroupAutomaticAction ? "Project group ids" : null;
            if (objects == null) continue;
            String ids = String.valueOf(c instanceof WSTaskAutomaticAction ? store.tasks.get(0).getId()
                    : c instanceof WSProjectAutomaticAction ? store.projects.get(0).getId() : store.projectGroups.get(0).getId());
            b.append(form(ctx, "action", i, c)).append(objects).append(" (comma separated) <input name='ids' value='").append(ids).append("'>");
            for (WSParameter p : parameters(c))
                b.append("<br>").append(esc(p.getDisplayName())).append(" (").append(esc(p.getName())).append(") <input name='param.")
                        .append(esc(p.getName())).append("' size='50' value='").append(esc(p.getDefaultValue())).append("'>");
            b.append(submit("Run"));
        }
        b.append("<h2>Selector clauses</h2>\n");
        for (int i = 0; i < cs.size(); i++) {
            if (!(cs.get(i) instanceof WSSelectorClauseComponent)) continue;
            WSSelectorClauseComponent c = (WSSelectorClauseComponent) cs.get(i);
            b.append(form(ctx, "clause", i, c)).append(esc(c.getDisplayName(ctx)));
            for (WSClauseParameterDescriptor d : c.getParameters()) {
                b.append("<br>").append(esc(d.getExternalName(ctx))).append(" (").append(esc(d.getInstructions(ctx))).append("): ");
                if (!(d instanceof WSSelectorParameterDescriptor)) {
                    b.append("(not a selector: not offered)");
                    continue;
                }
                b.append("<select name='clause.").append(esc(d.getName())).append("'")
                        .append(d.getType() == WSClauseParameterDescriptorType.MULTI_SELECTOR ? " multiple" : "").append(">");
                WSClauseParameterValue[] values = ((WSSelectorParameterDescriptor) d).getSelectionValues(ctx);
                for (int j = 0; j < values.length; j++)
                    b.append("<option value='").append(j).append("'>").append(esc(values[j].getDisplayName(ctx))).append("</option>");
                b.append("</select>");
            }
            b.append(submit("Select"));
        }
        b.append("<h2>Filters</h2>\n");
        String path = "/Projects/Sample/en-US/article.xml";
        for (int i = 0; i < cs.size(); i++)
            if (cs.get(i) instanceof WSFilter || cs.get(i) instanceof Filter)
                b.append(form(ctx, "filter", i, cs.get(i))).append("AIS file <input name='path' size='50' value='").append(path)
                        .append("'>").append(submit("Filter"));
        for (int j = 0; j < store.filterInfos.size(); j++) {
            FilterInfo info = store.filterInfos.get(j);
            b.append(form(ctx, "coreFilter", j, null)).append("<b>").append(esc(info.getName())).append("</b> (host filter) configuration <select name='config'>");
            for (FilterConfig fc : info.getConfigs()) b.append("<option>").append(esc(fc.getName())).append("</option>");
            b.append("</select> AIS file <input name='path' size='50' value='").append(path).append("'>").append(submit("Filter"));
        }
        b.append("<h2>Notification delivery</h2>\n");
        for (int i = 0; i < cs.size(); i++)
            if (cs.get(i) instanceof WSNotificationDeliveryComponent)
                b.append(form(ctx, "delivery", i, cs.get(i))).append("From: you. Recipients (user names) <input name='recipients' value='translator'>")
                        .append(" External recipients (addresses) <input name='external' value=''>")
                        .append("<br>Subject <input name='subject' size='50' value='Test message'>")
                        .append("<br><textarea name='body' rows='3' cols='60'>Hello from the host.</textarea>")
                        .append("<br>Attachments (file paths, comma separated) <input name='attachments' size='50'>")
                        .append("<br>(Sends to the SMTP server of the data file, ").append(esc(store.smtpServer))
                        .append(", port 25; without one it retries 10 times, 2 s apart.)").append(submit("Deliver"));
        b.append("<h2>AIS write</h2>\n").append(form(ctx, "write", -1, null)).append("Registered triggers: ").append(esc(triggerNames()))
                .append("<br>AIS file <input name='path' size='50' value='/Projects/Sample/fr-FR/article.xml'><br>")
                .append("<textarea name='content' rows='6' cols='80'>").append(esc(read("/Projects/Sample/fr-FR/article.xml")))
                .append("</textarea>").append(submit("Write"));
        return b.toString();
    }

    private static String form(WSContextImp ctx, String kind, int index, Object component) {
        return "<form method='post' action='run?token=" + ctx.getSessionToken() + "'><input type='hidden' name='kind' value='" + kind
                + "'><input type='hidden' name='component' value='" + index + "'>"
                + (component == null ? "" : "<b>" + esc(call(component, "getName")) + "</b> (" + esc(component.getClass().getSimpleName())
                + "): " + esc(call(component, "getDescription")) + "<br>") + "\n";
    }

    private static String submit(String label) { return "<br><input type='submit' value='" + label + "'></form><hr>\n"; }

    // ---- running ----

    private static void result(WSContextImp ctx, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Store store = Store.get();
        Map<String, String> before = snapshot();
        int logSize = store.log.size();
        int notificationCount = store.notifications.size();
        StringBuilder out = new StringBuilder();
        store.runTransaction(ctx.getWsContext(), c -> {
            try {
                out.append(run(req.getParameter("kind"), c, req));
                return true;
            } catch (Exception e) {
                out.append("<h2>Failed</h2>\n<pre id='failure'>").append(esc(Front.stackTrace(e))).append("</pre>\n");
                return false;
            }
        });
        out.append(changes(before, snapshot(), logSize, notificationCount));
        Front.write(resp, Front.page(ctx, "Run result", out + "<p><a href='run?token=" + ctx.getSessionToken() + "'>Back to the run page</a></p>"));
    }

    private static String run(String kind, WSContext ctx, HttpServletRequest req) throws Exception {
        Store store = Store.get();
        int index = Integer.parseInt(req.getParameter("component"));
        Object c = index < 0 || kind.equals("coreFilter") ? null : store.components.get(index);
        StringBuilder b = new StringBuilder(c == null ? "" : "<h2>" + esc(call(c, "getName")) + "</h2>\n");
        switch (kind) {
            case "action": {
                Map<String, String> params = new LinkedHashMap<>();
                for (String n : Collections.list(req.getParameterNames()))
                    if (n.startsWith("param.")) params.put(n.substring("param.".length()), req.getParameter(n));
                b.append("<p>Parameters: ").append(esc(params.toString())).append("</p>\n");
                List<Integer> ids = new ArrayList<>();
                for (String id : req.getParameter("ids").split(",")) if (!id.trim().isEmpty()) ids.add(Integer.valueOf(id.trim()));
                if (c instanceof WSTaskAutomaticAction)
                    for (int id : ids) b.append(result("Task " + id, ((WSTaskAutomaticAction) c).execute(ctx, params, get(store.tasks, id, "task"))));
                else if (c instanceof WSProjectAutomaticAction) {
                    List<WSTask> tasks = new ArrayList<>();
                    for (int id : ids) tasks.addAll(Arrays.asList(get(store.projects, id, "project").getActiveTasks()));
                    b.append(result("Projects " + ids, ((WSProjectAutomaticAction) c).execute(ctx, params, tasks.toArray(new WSTask[0]))));
                } else {
                    List<WSProject> projects = new ArrayList<>();
                    List<WSTask> tasks = new ArrayList<>();
                    for (int id : ids)
                        for (WSProject p : get(store.projectGroups, id, "project group").getProjects()) {
                            projects.add(p);
                            tasks.addAll(Arrays.asList(p.getActiveTasks()));
                        }
                    b.append(result("Project groups " + ids, ((WSProjectGroupAutomaticAction) c).execute(ctx, params,
                            projects.toArray(new WSProject[0]), tasks.toArray(new WSTask[0]))));
                }
                return b.toString();
            }
            case "clause": {
                WSSelectorClauseComponent clause = (WSSelectorClauseComponent) c;
                Map<String, Object> params = new LinkedHashMap<>();
                for (WSClauseParameterDescriptor d : clause.getParameters()) {
                    List<WSClauseParameterValue> chosen = new ArrayList<>();
                    String[] picked = req.getParameterValues("clause." + d.getName());
                    if (d instanceof WSSelectorParameterDescriptor && picked != null) {
                        WSClauseParameterValue[] all = ((WSSelectorParameterDescriptor) d).getSelectionValues(ctx);
                        for (String j : picked) chosen.add(all[Integer.parseInt(j)]);
                    }
                    WSClauseParameterValue[] values = chosen.toArray(new WSClauseParameterValue[0]);
                    if (d.getType() == WSClauseParameterDescriptorType.MULTI_SELECTOR) {
                        WSClauseParameterValue value = d.getDefaultValue();
                        ((WSListClauseParameterValue) value).setValues(values);
                        params.put(d.getName(), value);
                    } else params.put(d.getName(), values.length == 0 ? d.getDefaultValue() : values[0]);
                    b.append("<p>").append(esc(d.getName())).append(": ").append(esc(((WSClauseParameterValue) params.get(d.getName())).getDisplayName(ctx))).append("</p>\n");
                }
                List<String> selected = new ArrayList<>();
                for (Object o : clause.select(ctx, new WSRule("run page"), params)) selected.add(describe(o));
                Collections.sort(selected);
                return b.append(list("Selected objects (" + selected.size() + ")", "selected", selected)).toString();
            }
            case "filter": {
                String path = Store.normalize(req.getParameter("path"));
                if (c instanceof WSFilter) {
                    WSNode node = ctx.getAisManager().getNode(path);
                    if (node == null) throw new IllegalArgumentException("No AIS file " + path);
                    WSSegmentWriter writer = new WSSegmentWriter();
                    ((WSFilter) c).parse(ctx, node, writer);
                    return b.append(list("Segments of " + path, "segments", writer.getSegments()))
                            .append(list("Markup", "markup", writer.getMarkup())).toString();
                }
                return b.append(coreFilter((Filter) c, null, ctx, path)).toString();
            }
            case "coreFilter": {
                FilterInfo info = store.filterInfos.get(index);
                b.append("<h2>").append(esc(info.getName())).append("</h2>\n");
                for (FilterConfig fc : info.getConfigs()) if (fc.getName().equals(req.getParameter("config"))) info.getFilter().setConfig(fc.getConfig());
                return b.append(coreFilter(info.getFilter(), req.getParameter("config"), ctx, Store.normalize(req.getParameter("path")))).toString();
            }
            case "delivery": {
                List<WSUser> recipients = new ArrayList<>();
                for (String n : csv(req.getParameter("recipients"))) {
                    WSUser u = Store.byName(store.users, n);
                    if (u == null) throw new IllegalArgumentException("No user " + n);
                    recipients.add(u);
                }
                List<File> files = new ArrayList<>();
                for (String f : csv(req.getParameter("attachments"))) files.add(new File(f));
                WSNotificationDeliveryMessage message = new WSNotificationDeliveryMessage(ctx.getUser(), recipients.toArray(new WSUser[0]),
                        csv(req.getParameter("external")).toArray(new String[0]), req.getParameter("subject"), req.getParameter("body"),
                        files.toArray(new File[0]));
                try {
                    ((WSNotificationDeliveryComponent) c).sendNotification(ctx, message);
                    b.append("<p>Outcome: <b id='outcome'>delivered</b></p>\n");
                } catch (WSNotificationDeliveryException e) {
                    b.append("<p>Outcome: <b id='outcome'>not delivered</b>: ").append(esc(e.getMessage())).append("</p>\n");
                }
                return b.toString();
            }
            case "write": {
                String path = Store.normalize(req.getParameter("path"));
                b.append("<h2>AIS write to ").append(esc(path)).append("</h2>\n<p>Registered triggers: ").append(esc(triggerNames())).append("</p>\n");
                b.append("<h3>Before</h3>\n<pre>").append(esc(read(path))).append("</pre>\n");
                try (Writer w = Store.get().node(path).getWriter()) {
                    w.write(req.getParameter("content"));
                }
                return b.append("<h3>Written</h3>\n<pre>").append(esc(req.getParameter("content")))
                        .append("</pre>\n<h3>After (the triggers have run)</h3>\n<pre id='after'>").append(esc(read(path))).append("</pre>\n").toString();
            }
            default: throw new IllegalArgumentException("Unknown kind " + kind);
        }
    }

    private static String coreFilter(Filter filter, String config, WSContext ctx, String path) {
        SegmentedDocument doc = new SegmentedDocument();
        boolean done = filter.filter(((WSContextImp) ctx).getWsContext(), new com.peltetec.ws.ais.Node(path), doc);
        return "<p>filter(" + esc(path) + (config == null ? "" : ", configuration " + esc(config)) + ") returned <b id='returned'>" + done
                + "</b></p>\n" + list("Segments", "segments", doc.getSegments());
    }

    private static String result(String on, WSActionResult r) {
        return "<p>" + esc(on) + ": value <b class='value'>" + esc(r == null ? null : r.getValue()) + "</b>, message <b class='message'>"
                + esc(r == null ? null : r.getMessage()) + "</b></p>\n";
    }

    // ---- what changed ----

    /** The store's visible state: task steps and statuses, attributes, node properties, issues, settings, AIS files. */
    static Map<String, String> snapshot() {
        Store s = Store.get();
        Map<String, String> m = new TreeMap<>();
        Set<String> paths = new TreeSet<>();
        for (WSProjectGroup g : s.projectGroups) attributes(m, "project group " + g.getId(), g, WSProjectGroup.class);
        for (WSProject p : s.projects) {
            m.put("project " + p.getId() + " status", String.valueOf(p.getProjectStatus()));
            m.put("project " + p.getId() + " due date", String.valueOf(p.getDueDate()));
            attributes(m, "project " + p.getId(), p, WSProject.class);
        }
        for (WSTask t : s.tasks) {
            String k = "task " + t.getId();
            m.put(k + " step", Front.stepName(t));
            m.put(k + " status", String.valueOf(t.getTaskStatus()));
            m.put(k + " due date", String.valueOf(t.getDueDate()));
            if (t.getCurrentTaskStep() != null && t.getCurrentTaskStep().getCurrentClaimant() != null)
                m.put(k + " claimant", t.getCurrentTaskStep().getCurrentClaimant().getUserName());
            attributes(m, k, t, WSTask.class);
            paths.add(t.getSourcePath());
            paths.add(((com.peltetec.wssdk.asset.WSAssetTask) t).getTargetPath());
        }
        for (WSUser u : s.users) attributes(m, "user " + u.getUserName(), u, WSUser.class);
        for (Issue i : s.issues) m.put("issue " + i.getId(), i.status + ", " + i.history.size() + " history entries");
        for (Map.Entry<String, String> e : s.configProperties.entrySet()) m.put("config property " + e.getKey(), e.getValue());
        Path root = s.aisRoot().toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk::iterator)
                if (Files.isRegularFile(p)) {
                    String path = "/" + root.relativize(p).toString().replace(File.separatorChar, '/');
                    CRC32 crc = new CRC32();
                    crc.update(Files.readAllBytes(p));
                    m.put("AIS " + path, Files.size(p) + " bytes, crc " + Long.toHexString(crc.getValue()));
                    paths.add(path);
                }
        } catch (IOException e) {
            m.put("AIS", e.toString());
        }
        for (String path : paths)
            for (Map.Entry<String, Object> e : s.nodeProperties(path).entrySet())
                m.put("AIS " + path + " property " + e.getKey(), String.valueOf(e.getValue()));
        return m;
    }

    private static void attributes(Map<String, String> m, String prefix, WSAttributable a, Class<?> kind) {
        for (String name : Store.get().attributeDescriptors(kind).keySet()) {
            String v = a.getAttribute(name);
            if (v != null) m.put(prefix + " attribute " + name, v);
        }
    }

    private static String changes(Map<String, String> before, Map<String, String> after, int logSize, int notificationCount) {
        Store store = Store.get();
        List<String> changed = new ArrayList<>();
        Set<String> keys = new TreeSet<>(before.keySet());
        keys.addAll(after.keySet());
        for (String k : keys)
            if (!Objects.equals(before.get(k), after.get(k)))
                changed.add(k + ": " + (before.get(k) == null ? "(none)" : before.get(k)) + " \u2192 " + (after.get(k) == null ? "(none)" : after.get(k)));
        List<String> notifications = new ArrayList<>();
        for (Store.Notification n : new ArrayList<>(store.notifications).subList(notificationCount, store.notifications.size()))
            notifications.add(n.toString());
        return list("What changed", "changes", changed)
                + list("Host log", "log", new ArrayList<>(store.log).subList(logSize, store.log.size()))
                + list("Notifications sent", "notifications", notifications);
    }

    // ---- helpers ----

    private static String list(String title, String id, List<String> items) {
        StringBuilder b = new StringBuilder("<h3>").append(esc(title)).append("</h3>\n<ol id='").append(id).append("'>\n");
        for (String i : items) b.append("<li>").append(esc(i).replace("\n", "<br>")).append("</li>\n");
        if (items.isEmpty()) b.append("(none)\n");
        return b.append("</ol>\n").toString();
    }

    private static <T extends WSObject> T get(List<T> list, int id, String what) {
        T t = Store.byId(list, id);
        if (t == null) throw new IllegalArgumentException("No " + what + " " + id);
        return t;
    }

    private static WSParameter[] parameters(Object c) {
        if (c instanceof WSTaskAutomaticAction) return ((WSTaskAutomaticAction) c).getParameters();
        if (c instanceof WSProjectAutomaticAction) return ((WSProjectAutomaticAction) c).getParameters();
        return ((WSProjectGroupAutomaticAction) c).getParameters();
    }

    private static String describe(Object o) {
        return o instanceof WSObject ? o.getClass().getSimpleName() + " " + ((WSObject) o).getId() + ": " + o : String.valueOf(o);
    }

    private static String triggerNames() {
        List<String> names = new ArrayList<>();
        for (Object c : Store.get().components) if (c instanceof WSAisTrigger) names.add(((WSAisTrigger) c).getName());
        return names.isEmpty() ? "(none)" : String.join(", ", names);
    }

    private static String read(String path) {
        File f = Store.get().aisFile(path);
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "(no file)";
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static List<String> csv(String s) {
        List<String> ret = new ArrayList<>();
        if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) ret.add(x.trim());
        return ret;
    }

    /** A component's getName() or getDescription(), whichever its kind declares. */
    private static String call(Object c, String method) {
        try {
            return String.valueOf(c.getClass().getMethod(method).invoke(c));
        } catch (ReflectiveOperationException e) {
            return c.getClass().getSimpleName();
        }
    }
}
