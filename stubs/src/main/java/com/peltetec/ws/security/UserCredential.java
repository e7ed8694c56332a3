// Stand-in for the host server's internal user credential: who a login is for (see README: stubs/).
package com.peltetec.ws.security;

public class UserCredential {
    private final int userId;

    public UserCredential(int userId) { this.userId = userId; }

    public int getUserId() { return userId; }
}
