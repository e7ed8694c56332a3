// Stand-in for the host server's internal login: opens a new session for a user (see README: stubs/).
package com.peltetec.ws.security;

import com.peltetec.ws.WSContext;
import com.peltetec.ws.sdkcore.user.WSUserImp;
import host.Store;

public class Login {
    /** A new context with its own session for the first credential's user. */
    public static WSContext login(WSContext context, UserCredential[] credentials, boolean trusted, String source) {
        WSUserImp user = (WSUserImp) Store.get().user(credentials[0].getUserId());
        return Store.get().openSession(user);
    }
}
