// Stand-in for the host SDK's WSUser (see README: stubs/).
package com.peltetec.wssdk.user;

import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.ui.WSDictionary;

public interface WSUser extends WSAttributable, WSObject {
    String getUserName();
    String getFirstName();
    String getLastName();
    String getFullName();
    String getEmail();
    void setEmail(String email);
    void setFirstName(String firstName);
    void setLastName(String lastName);
    void setPassword(String password);
    WSUserType getUserType();
    void setUserType(WSUserType type);
    WSVendor getVendor();
    WSWorkgroup[] getWorkgroups();
    WSRole[] getRoles();
    WSLocale[] getLocales();
    WSUserLanguage getDisplayLanguage();
    WSUserLanguage getRegionalSettingsLanguage();
    WSUserPreferences getPreferences();
    WSDictionary getDictionary(String name);
}
