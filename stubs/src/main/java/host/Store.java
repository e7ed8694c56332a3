// Stand-in host's own part: the one in-memory store of a running host, filled from its data file (see README: stubs/).
package host;

import com.peltetec.ws.WSContext;
import com.peltetec.ws.filters.FilterConfig;
import com.peltetec.ws.filters.FilterInfo;
import com.peltetec.ws.issue.Issue;
import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.ws.sdkcore.linguistic.WSLanguageImp;
import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.ws.wslocale.Language;
import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.WSRunnable;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributeDescriptor;
import com.peltetec.wssdk.attribute.WSAttributeDescriptorType;
import com.peltetec.wssdk.component.trigger.WSAisEventType;
import com.peltetec.wssdk.component.trigger.WSAisTrigger;
import com.peltetec.wssdk.costmodel.WSCostModel;
import com.peltetec.wssdk.costmodel.WSLocaleCosts;
import com.peltetec.wssdk.exchange.WSTmImporter;
import com.peltetec.wssdk.issue.WSDependentIssue;
import com.peltetec.wssdk.issue.WSIssueHistory;
import com.peltetec.wssdk.issue.WSIssueSeverity;
import com.peltetec.wssdk.issue.WSIssueStatus;
import com.peltetec.wssdk.linguistic.WSFilterConfiguration;
import com.peltetec.wssdk.linguistic.WSLanguage;
import com.peltetec.wssdk.linkage.WSLink;
import com.peltetec.wssdk.scoping.WSScopingConfiguration;
import com.peltetec.wssdk.scoping.WSScopingRange;
import com.peltetec.wssdk.tm.WSTm;
import com.peltetec.wssdk.tm.WSTmHit;
import com.peltetec.wssdk.user.*;
import com.peltetec.wssdk.workflow.*;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.*;
import java.util.*;

/**
 * Holds one host's data in memory: get loads it once from the XML data file, and read fills the
 * public lists one element kind after another. Ids in later elements resolve with byId against
 * lists already filled, so an unknown id, or one read later, gives null. Each load copies the ais
 * folders into a fresh temporary folder. Sessions, notifications, log lines and ids are kept only
 * in this object.
 */
public class Store {
    public static final String VERSION = "stand-in 1.0";
    /** The system property naming the data file. */
    public static final String DATA_PROPERTY = "host.data";
    private static Store current;

    public final List<WSUser> users = new ArrayList<>();
    public final List<WSUserType> userTypes = new ArrayList<>();
    public final List<WSLanguage> languages = new ArrayList<>();
    public final List<WSLocale> locales = new ArrayList<>();
    public final List<WSRole> roles = new ArrayList<>();
    public final List<WSWorkgroup> workgroups = new ArrayList<>();
    public final List<WSVendor> vendors = new ArrayList<>();
    public final List<WSProjectType> projectTypes = new ArrayList<>();
    public final List<WSWorkflow> workflows = new ArrayList<>();
    public final List<WSProjectGroup> projectGroups = new ArrayList<>();
    public final List<WSProject> projects = new ArrayList<>();
    public final List<WSTask> tasks = new ArrayList<>();
    public final List<WSTm> tms = new ArrayList<>();
    public final List<WSLink> links = new ArrayList<>();
    public final List<WSScopingConfiguration> scopingConfigurations = new ArrayList<>();
    public final List<WSCostModel> costModels = new ArrayList<>();
    public final List<Issue> issues = new ArrayList<>();
    public final List<WSFilterConfiguration> filterConfigurations = new ArrayList<>();
    public final List<FilterInfo> filterInfos = new ArrayList<>();
    public final List<Object> components = new ArrayList<>();
    public final Map<String, String> strings = new HashMap<>();
    public final Map<String, String> configProperties = new HashMap<>();
    public final Map<String, String> extensionFilterConfigurations = new HashMap<>();
    public final Map<String, WSLocale> pathLocales = new LinkedHashMap<>();
    private final Map<Class<?>, Map<String, WSAttributeDescriptor>> descriptors = new HashMap<>();
    private final Map<String, Map<String, Object>> nodeProperties = new HashMap<>();
    private final Map<String, WSContext> sessions = new HashMap<>();
    /** What the host did, in order: transactions, notifications, background jobs, step completions. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final List<Notification> notifications = Collections.synchronizedList(new ArrayList<>());
    public final List<String> backgroundJobs = Collections.synchronizedList(new ArrayList<>());
    public final List<WSTmImporter> tmImporters = new ArrayList<>();
    private final ThreadLocal<WSContext> currentContext = new ThreadLocal<>();
    private final File aisRoot;
    private final File temporaryDirectory;
    private Locale regionalLocale = Locale.US;
    private int nextId = 10000;
    public String smtpServer = "127.0.0.1";
    public String fromAddress = "host@localhost";

    /** A sent notification. */
    public static class Notification {
        public final String to, subject, body;
        public final File[] attachments;

        Notification(String to, String subject, String body, File[] attachments) {
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.attachments = attachments;
        }

        public String toString() { return "To: " + to + "\nSubject: " + subject + "\n\n" + body; }
    }

    private Store() throws IOException {
        aisRoot = Files.createTempDirectory("host-ais").toFile();
        temporaryDirectory = Files.createTempDirectory("host-temp").toFile();
    }

    /** The store of the running host; loaded from the data file of the host.data setting on first use. */
    public static synchronized Store get() {
        if (current == null) load(dataFile());
        return current;
    }

    /** The file the host.data system property names, else stubs/data/host.xml found from the working folder up. */
    public static File dataFile() {
        String setting = System.getProperty(DATA_PROPERTY);
        if (setting != null) return new File(setting);
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/data/host.xml");
            if (f.exists()) return f;
        }
        throw new IllegalStateException("No host data file: set -D" + DATA_PROPERTY + "=<file>");
    }

    /** Replaces the store with one filled from the data file. */
    public static synchronized Store load(File dataFile) {
        try {
            Store s = new Store();
            current = s;
            s.read(dataFile);
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load host data " + dataFile + ": " + e, e);
        }
    }

    public static <T extends WSObject> T byId(List<T> list, int id) {
        for (T t : list) if (t.getId() == id) return t;
        return null;
    }

    public static <T> T byName(List<T> list, String name) {
        for (T t : list) if (t instanceof Entity ? ((Entity) t).getName().equals(name) : t.toString().equals(name)) return t;
        return null;
    }

    /** Drops a trailing slash: /Customization/ and /Customization are the same node. */
    public static String normalize(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public synchronized int nextId() { return nextId++; }

    public WSUser user(int id) { return byId(users, id); }

    public Locale regionalLocale() { return regionalLocale; }

    public File temporaryDirectory() { return temporaryDirectory; }

    public File aisRoot() { return aisRoot; }

    public File aisFile(String path) { return new File(aisRoot, normalize(path)); }

    public WSNode node(String path) { return new WSNode(normalize(path)); }

    public synchronized Map<String, Object> nodeProperties(String path) {
        return nodeProperties.computeIfAbsent(normalize(path), p -> new HashMap<>());
    }

    public Map<String, WSAttributeDescriptor> attributeDescriptors(Class<?> kind) {
        return descriptors.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    /** The locale of the deepest configured folder holding the path, null when none. */
    public WSLocale localeOfPath(String path) {
        WSLocale found = null;
        int depth = -1;
        for (Map.Entry<String, WSLocale> e : pathLocales.entrySet())
            if ((path + "/").startsWith(e.getKey() + "/") && e.getKey().length() > depth) {
                found = e.getValue();
                depth = e.getKey().length();
            }
        return found;
    }

    public WSFilterConfiguration filterConfigurationForExtension(String extension) {
        String name = extensionFilterConfigurations.get(extension.toLowerCase());
        for (WSFilterConfiguration c : filterConfigurations) if (c.getName().equals(name)) return c;
        return null;
    }

    public void log(String text) {
        log.add(text);
        System.out.println("[host] " + text);
    }

    /**
     * Only records and logs the notification: nothing here sends it to smtpServer or fromAddress.
     */
    public void recordNotification(String to, String subject, String body, File[] attachments) {
        Notification n = new Notification(to, subject, body, attachments);
        notifications.add(n);
        log("Notification to " + to + ": " + subject);
    }

    /** Opens a new session for the user. */
    public synchronized WSContext openSession(WSUserImp user) {
        WSContext context = new WSContext(user, UUID.randomUUID().toString().replace("-", ""));
        sessions.put(context.getWSSession().getId(), context);
        return context;
    }

    public synchronized WSContext session(String token) { return token == null ? null : sessions.get(token); }

    /** The user the current thread works as, else the administrator. */
    public WSUser currentUser() {
        WSContext c = currentContext.get();
        return c != null ? c.getSdkUser() : user(1);
    }

    /** Runs r with an SDK context of that core context and records whether it committed or rolled back. */
    public boolean runTransaction(WSContext context, WSRunnable r) {
        WSContext before = currentContext.get();
        currentContext.set(context);
        try {
            // A false result is only logged: whatever r changed in the store's lists stays
            // changed, unlike a rollback in a real host transaction.
            boolean commit = r.run(new WSContextImp(context));
            log("Transaction " + (commit ? "committed" : "rolled back") + " for " + context.getUser().getUsername());
            return commit;
        } finally {
            currentContext.set(before);
        }
    }

    /** Runs the registered AIS triggers on the writing thread. */
    public void fireAisTriggers(WSNode node, WSAisEventType type) {
        for (Object c : new ArrayList<>(components))
            if (c instanceof WSAisTrigger) {
                // Without a context on this thread, each trigger call opens a new session for user
                // 1, and that session stays in sessions.
                WSContext context = currentContext.get() != null ? currentContext.get() : openSession((WSUserImp) user(1));
                ((WSAisTrigger) c).execute(new WSContextImp(context), new HashMap<>(), type, node);
            }
    }

    // ---- reading the data file ----

    private void read(File file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        File base = file.getAbsoluteFile().getParentFile();
        smtpServer = attr(root, "smtp", smtpServer);
        fromAddress = attr(root, "from", fromAddress);
        regionalLocale = Locale.forLanguageTag(attr(root, "regional", "en-US"));
        for (Element e : children(root, "ais")) copyTree(new File(base, e.getAttribute("dir")).toPath(), aisRoot.toPath());
        layWebAppConfig();
        for (Element e : children(root, "string")) strings.put(e.getAttribute("key"), e.getTextContent());
        for (Element e : children(root, "config")) configProperties.put(e.getAttribute("path"), e.getAttribute("value"));
        for (Element e : children(root, "userType")) userTypes.add(new WSUserType(e.getAttribute("name")));
        for (Element e : children(root, "role")) roles.add(new WSRole(id(e), e.getAttribute("name")));
        for (Element e : children(root, "workgroup")) workgroups.add(new WSWorkgroup(id(e), e.getAttribute("name")));
        for (Element e : children(root, "vendor")) vendors.add(new WSVendor(id(e), e.getAttribute("name")));
        for (Element e : children(root, "language"))
            languages.add(new WSLanguageImp(id(e), e.getAttribute("name"), new Language(e.getAttribute("code"),
                    e.hasAttribute("country") ? e.getAttribute("country") : null, attr(e, "image", e.getAttribute("code")))));
        for (Element e : children(root, "locale")) {
            WSLocale l = new WSLocale(id(e), e.getAttribute("name"), byId(languages, intAttr(e, "language")), attr(e, "encoding", "UTF-8"));
            locales.add(l);
            for (String p : list(e, "paths")) pathLocales.put(normalize(p), l);
        }
        for (Element e : children(root, "user")) readUser(e);
        for (Element e : children(root, "attribute")) {
            WSAttributeDescriptor d = new WSAttributeDescriptor(e.getAttribute("name"), e.getAttribute("label"),
                    WSAttributeDescriptorType.forName(e.getAttribute("type")), "true".equals(e.getAttribute("readOnly")),
                    list(e, "values").toArray(new String[0]));
            for (String on : list(e, "on")) attributeDescriptors(kind(on)).put(d.getName(), d);
        }
        for (Element e : children(root, "projectType")) projectTypes.add(new WSProjectType(id(e), e.getAttribute("name")));
        for (Element e : children(root, "workflow")) {
            List<WSWorkflowStep> steps = new ArrayList<>();
            for (Element s : children(e, "step")) {
                List<WSWorkflowTransition> ts = new ArrayList<>();
                for (Element t : children(s, "transition"))
                    ts.add(new WSWorkflowTransition(t.getAttribute("name"), t.hasAttribute("to") ? t.getAttribute("to") : null));
                steps.add(new WSWorkflowStep(id(s), s.getAttribute("name"),
                        "human".equals(s.getAttribute("type")) ? WSWorkflowStep.HUMAN : WSWorkflowStep.AUTOMATIC,
                        ts.toArray(new WSWorkflowTransition[0])));
            }
            workflows.add(new WSWorkflow(id(e), e.getAttribute("name"), steps.toArray(new WSWorkflowStep[0])));
        }
        for (Element e : children(root, "scoping")) {
            List<WSScopingRange> ranges = new ArrayList<>();
            for (Element r : children(e, "range")) ranges.add(new WSScopingRange(r.getAttribute("name")));
            scopingConfigurations.add(new WSScopingConfiguration(id(e), e.getAttribute("name"), ranges.toArray(new WSScopingRange[0])));
        }
        for (Element e : children(root, "costModel")) {
            WSCostModel m = new WSCostModel(id(e), e.getAttribute("name"), e.getAttribute("currency"),
                    byId(scopingConfigurations, intAttr(e, "scoping")), byId(locales, intAttr(e, "source")),
                    byId(vendors, intAttr(e, "vendor")));
            for (Element p : children(e, "price"))
                m.localeCosts.computeIfAbsent(byId(locales, intAttr(p, "locale")), l -> new WSLocaleCosts())
                        .pricesByRange.put(p.getAttribute("range"), Double.valueOf(p.getAttribute("value")));
            costModels.add(m);
        }
        for (Element e : children(root, "projectGroup")) readProjectGroup(e);
        for (Element e : children(root, "tm")) {
            WSTm tm = new WSTm(id(e), e.getAttribute("name"));
            for (Element h : children(e, "entry"))
                tm.entries.add(new WSTmHit(tm, byId(languages, intAttr(h, "sourceLanguage")),
                        byId(languages, intAttr(h, "targetLanguage")), h.getAttribute("source"), h.getAttribute("target")));
            tms.add(tm);
        }
        for (Element e : children(root, "link"))
            links.add(new WSLink(e.getAttribute("source"), e.getAttribute("target"), !"false".equals(e.getAttribute("active"))));
        for (Element e : children(root, "filterConfiguration")) {
            WSFilterConfiguration c = new WSFilterConfiguration(e.getAttribute("filter"), e.getAttribute("name"));
            filterConfigurations.add(c);
            for (String ext : list(e, "extensions")) extensionFilterConfigurations.put(ext, c.getName());
        }
        for (Element e : children(root, "coreFilter")) {
            List<FilterConfig> configs = new ArrayList<>();
            for (String n : list(e, "configs")) configs.add(new FilterConfig(n, n));
            filterInfos.add(new FilterInfo(e.getAttribute("name"), new PlainXmlFilter(), configs.toArray(new FilterConfig[0])));
        }
        for (Element e : children(root, "component")) {
            try {
                components.add(Class.forName(e.getAttribute("class"), true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException ex) {
                System.out.println("[host] component not on the class path: " + e.getAttribute("class"));
            }
        }
    }

    private void readUser(Element e) {
        WSUserImp u = new WSUserImp(id(e), e.getAttribute("name"), e.getAttribute("password"), e.getAttribute("first"),
                e.getAttribute("last"), byName(userTypes, e.getAttribute("type")));
        u.setEmail(attr(e, "email", null));
        if (e.hasAttribute("vendor")) u.setVendor(byId(vendors, intAttr(e, "vendor")));
        for (String r : list(e, "roles")) u.roles.add(byId(roles, Integer.parseInt(r)));
        for (String w : list(e, "workgroups")) u.workgroups.add(byId(workgroups, Integer.parseInt(w)));
        for (String l : list(e, "locales")) u.locales.add(byId(locales, Integer.parseInt(l)));
        users.add(u);
        readAttributes(e, u);
    }

    private void readProjectGroup(Element e) {
        ProjectGroup g = new ProjectGroup(id(e), e.getAttribute("name"), e.getAttribute("description"),
                byId(projectTypes, intAttr(e, "projectType")), byId(workgroups, intAttr(e, "workgroup")),
                user(intAttr(e, "creator")), byId(locales, intAttr(e, "source")));
        if (e.hasAttribute("client")) g.setClient(new WSClient(intAttr(e, "client"), e.getAttribute("clientName")));
        projectGroups.add(g);
        readAttributes(e, g);
        for (Element pe : children(e, "project")) {
            WSProject p = new WSProject(id(pe), g, byId(locales, intAttr(e, "source")), byId(locales, intAttr(pe, "target")));
            if (pe.hasAttribute("costModel")) p.setCostModel(byId(costModels, intAttr(pe, "costModel")));
            if (pe.hasAttribute("status")) p.setProjectStatus(projectStatus(pe.getAttribute("status")));
            if (pe.hasAttribute("due")) p.setDueDate(Attributes.parseDate(pe.getAttribute("due")));
            projects.add(p);
            readAttributes(pe, p);
            for (Element te : children(pe, "task")) {
                WSAssetTask t = new WSAssetTask(id(te), p, byName(workflows, te.getAttribute("workflow")),
                        te.getAttribute("source"), te.getAttribute("target"), te.hasAttribute("step") ? te.getAttribute("step") : null);
                if ("cancelled".equals(te.getAttribute("status"))) t.setTaskStatus(WSTaskStatus.CANCELLED);
                List<WSUser> assignees = new ArrayList<>();
                for (String a : list(te, "assignees")) assignees.add(user(Integer.parseInt(a)));
                List<WSRole> roleAssignees = new ArrayList<>();
                for (String r : list(te, "roles")) roleAssignees.add(byId(roles, Integer.parseInt(r)));
                for (WSHumanTaskStep s : t.getHumanSteps()) {
                    s.setUserAssignees(assignees.toArray(new WSUser[0]));
                    s.setRoleAssignees(roleAssignees.toArray(new WSRole[0]));
                }
                if (te.hasAttribute("parent")) t.setParentTask(byId(tasks, intAttr(te, "parent")));
                tasks.add(t);
                readAttributes(te, t);
                for (Element ie : children(te, "issue")) {
                    Issue issue = new Issue(id(ie), ie.getAttribute("title"), new WSIssueSeverity(ie.getAttribute("severity")));
                    for (Element h : children(ie, "history")) {
                        issue.status = WSIssueStatus.forName(h.getAttribute("status"));
                        issue.history.add(new WSIssueHistory(issue.status, user(intAttr(h, "user")), h.getAttribute("notes")));
                    }
                    issues.add(issue);
                    t.issues.add(new WSDependentIssue(issue));
                }
            }
        }
    }

    private static WSProjectStatus projectStatus(String s) {
        switch (s) {
            case "CANCELLED": return WSProjectStatus.CANCELLED;
            case "COMPLETED": return WSProjectStatus.COMPLETED;
            case "NOT_STARTED": return WSProjectStatus.NOT_STARTED;
            case "PARTIALLY_COMPLETED": return WSProjectStatus.PARTIALLY_COMPLETED;
            default: return WSProjectStatus.ACTIVE;
        }
    }

    private void readAttributes(Element e, com.peltetec.wssdk.attribute.WSAttributable owner) {
        for (Element a : children(e, "attr")) owner.setAttribute(a.getAttribute("name"), a.getTextContent());
    }

    private static Class<?> kind(String on) {
        switch (on) {
            case "project": return WSProject.class;
            case "task": return WSTask.class;
            case "user": return WSUser.class;
            case "projectGroup": return WSProjectGroup.class;
            default: throw new IllegalArgumentException("Unknown attribute owner " + on);
        }
    }

    /** Copies config/dynamic_filter.cfg from the class path into the web app's config folder (WEB-INF/classes/config). */
    private void layWebAppConfig() throws IOException {
        String path = com.peltetec.wssdk.WSContext.class.getClassLoader().getResource("com/peltetec/wssdk/WSContext.class").getPath();
        int webInf = path.indexOf("/WEB-INF/");
        if (webInf < 0) return;
        File config = new File(java.net.URLDecoder.decode(path.substring(0, webInf), "UTF-8"), "WEB-INF/classes/config");
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("config/dynamic_filter.cfg")) {
            if (in == null) return;
            config.mkdirs();
            Path copy = Files.createTempFile(config.toPath(), "dynamic_filter", ".tmp");
            Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            Files.move(copy, new File(config, "dynamic_filter.cfg").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (java.util.stream.Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> ret = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(name)) ret.add((Element) nl.item(i));
        return ret;
    }

    private static int id(Element e) { return intAttr(e, "id"); }

    private static int intAttr(Element e, String name) { return Integer.parseInt(e.getAttribute(name)); }

    private static String attr(Element e, String name, String def) { return e.hasAttribute(name) ? e.getAttribute(name) : def; }

    private static List<String> list(Element e, String name) {
        List<String> ret = new ArrayList<>();
        for (String s : e.getAttribute(name).split(",")) if (!s.trim().isEmpty()) ret.add(s.trim());
        return ret;
    }
}
