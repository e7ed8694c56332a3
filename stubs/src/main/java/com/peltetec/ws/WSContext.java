// Stand-in for the host server's internal session context: the logged-in user and the session (see README: stubs/).
package com.peltetec.ws;

import com.peltetec.ws.background.ServiceLocator;
import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.ws.user.User;
import host.Store;

public class WSContext {
    private final WSUserImp user;
    private final WSSession session;

    public WSContext(WSUserImp user, String sessionId) {
        this.user = user;
        this.session = new WSSession(sessionId);
    }

    public User getUser() { return user.getUser(); }

    /** The same user as the SDK sees it. */
    public WSUserImp getSdkUser() { return user; }

    public WSSession getWSSession() { return session; }

    public ObjectManager getObjectManager() { return new ObjectManager(); }

    public ServiceLocator getServiceLocator() { return new ServiceLocator(this); }

    /** A session of the host. */
    public static class WSSession {
        private final String id;

        WSSession(String id) { this.id = id; }

        public String getId() { return id; }
    }

    /** Lookups of the host's internal objects. */
    public static class ObjectManager {
        public com.peltetec.ws.issue.Issue getIssue(int id) {
            for (com.peltetec.ws.issue.Issue i : Store.get().issues) if (i.getId() == id) return i;
            return null;
        }

        public com.peltetec.ws.filters.FilterInfo[] getFilterInfos() {
            return Store.get().filterInfos.toArray(new com.peltetec.ws.filters.FilterInfo[0]);
        }

        /** The property at that path, made on first use with the value "". */
        public ConfigProperty getConfigProperty(String path) { return new ConfigProperty(path); }
    }

    /** A persisted configuration value of the host. */
    public static class ConfigProperty {
        private final String path;

        ConfigProperty(String path) { this.path = path; }

        public String getValue() { return Store.get().configProperties.getOrDefault(path, ""); }

        public void setValue(String value) { Store.get().configProperties.put(path, value); }
    }
}
