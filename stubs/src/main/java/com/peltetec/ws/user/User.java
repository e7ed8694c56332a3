// Stand-in for the host server's internal user record: name, password, password date (see README: stubs/).
package com.peltetec.ws.user;

import java.util.Date;

public class User {
    private final String username;
    private String password;
    private final UserAuthenticationInfo authenticationInfo = new UserAuthenticationInfo();

    public User(String username, String password) {
        this.username = username;
        this.password = password;
        authenticationInfo.setPwdModDate(new Date());
    }

    public String getUsername() { return username; }

    public String getPassword() { return password; }

    /** Sets the password and its modification date. */
    public void setPassword(String password) {
        this.password = password;
        authenticationInfo.setPwdModDate(new Date());
    }

    public UserAuthenticationInfo getUserAuthenticationInfo() { return authenticationInfo; }
}
