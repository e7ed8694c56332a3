// Stand-in for the host SDK's user manager: users, locales, roles, workgroups, vendors (see README: stubs/).
package com.peltetec.wssdk.user;

import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.wssdk.linguistic.WSLanguage;
import host.Store;

public class WSUserManager {
    private final Store store = Store.get();

    /** Looks up by user name only; null when unknown. */
    public WSUser getUser(String name) {
        for (WSUser u : store.users) if (u.getUserName().equals(name)) return u;
        return null;
    }

    public WSUser getUser(int id) { return store.user(id); }
    public WSUser[] getUsers() { return store.users.toArray(new WSUser[0]); }
    public WSLocale getLocale(String name) { return Store.byName(store.locales, name); }
    public WSLocale getLocale(int id) { return Store.byId(store.locales, id); }
    public WSLocale[] getLocales() { return store.locales.toArray(new WSLocale[0]); }
    public WSRole getRole(String name) { return Store.byName(store.roles, name); }
    public WSRole getRole(int id) { return Store.byId(store.roles, id); }
    public WSRole[] getRoles() { return store.roles.toArray(new WSRole[0]); }
    public WSWorkgroup getWorkgroup(int id) { return Store.byId(store.workgroups, id); }
    public WSWorkgroup[] getWorkgroups() { return store.workgroups.toArray(new WSWorkgroup[0]); }
    public WSVendor[] getVendors() { return store.vendors.toArray(new WSVendor[0]); }

    public WSUserType getUserType(String name) {
        for (WSUserType t : store.userTypes) if (t.getName().equals(name)) return t;
        return null;
    }

    /** Registers a new user. */
    public WSUser createUser(String name, String password, String firstName, String lastName, WSUserType type) {
        WSUserImp user = new WSUserImp(store.nextId(), name, password, firstName, lastName, type);
        store.users.add(user);
        return user;
    }

    /** Registers a new locale. */
    public WSLocale createLocale(String name, WSLanguage language, String encoding) {
        WSLocale locale = new WSLocale(store.nextId(), name, language, encoding);
        store.locales.add(locale);
        return locale;
    }
}
