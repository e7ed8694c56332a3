// Stand-in for the host server's implementation of WSUser; every user the stand-in hands out is one (see README: stubs/).
package com.peltetec.ws.sdkcore.user;

import com.peltetec.ws.user.User;
import com.peltetec.wssdk.attribute.WSAttributeValue;
import com.peltetec.wssdk.ui.WSDictionary;
import com.peltetec.wssdk.user.*;
import host.Attributes;
import host.Entity;
import host.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WSUserImp extends Entity implements WSUser {
    private final User user;
    private final Attributes attributes = new Attributes(WSUser.class);
    private String firstName;
    private String lastName;
    private String email;
    private WSUserType userType;
    private WSVendor vendor;
    public final List<WSWorkgroup> workgroups = new ArrayList<>();
    public final List<WSRole> roles = new ArrayList<>();
    public final List<WSLocale> locales = new ArrayList<>();

    public WSUserImp(int id, String username, String password, String firstName, String lastName, WSUserType userType) {
        super(id, username);
        this.user = new User(username, password);
        this.firstName = firstName;
        this.lastName = lastName;
        this.userType = userType;
    }

    public User getUser() { return user; }

    public String getUserName() { return user.getUsername(); }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getFullName() { return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName); }
    public String getDisplayString() { return getFullName(); }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public void setPassword(String password) { user.setPassword(password); }
    public WSUserType getUserType() { return userType; }
    public void setUserType(WSUserType type) { this.userType = type; }
    public WSVendor getVendor() { return vendor; }
    public void setVendor(WSVendor vendor) { this.vendor = vendor; }
    public WSWorkgroup[] getWorkgroups() { return workgroups.toArray(new WSWorkgroup[0]); }
    public WSRole[] getRoles() { return roles.toArray(new WSRole[0]); }
    public WSLocale[] getLocales() { return locales.toArray(new WSLocale[0]); }
    public WSUserLanguage getDisplayLanguage() { return new WSUserLanguage(Store.get().regionalLocale()); }
    public WSUserLanguage getRegionalSettingsLanguage() { return new WSUserLanguage(Store.get().regionalLocale()); }
    public WSUserPreferences getPreferences() { return new WSUserPreferences(TimeZone.getDefault()); }
    public WSDictionary getDictionary(String name) { return new WSDictionary(name); }

    public String getAttribute(String name) { return attributes.getAttribute(name); }
    public void setAttribute(String name, String value) { attributes.setAttribute(name, value); }
    public WSAttributeValue getAttributeValue(String name) { return attributes.getAttributeValue(name); }
}
