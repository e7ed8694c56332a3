// Stand-in for the host server's internal default authenticator: checks the stored password (see README: stubs/).
package com.peltetec.ws.security;

import com.peltetec.ws.WSContext;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.ws.sdkcore.user.WSUserImp;
import host.Store;

public class DefaultAuthenticator {
    protected final WSContext context;

    public DefaultAuthenticator(WSContext context) { this.context = context; }

    /** True when the user exists and the password is the stored one. */
    public boolean authenticate(String name, String password) throws AuthenticatorException, BadCredentialException {
        for (WSUser u : Store.get().users)
            if (u.getUserName().equals(name)) {
                if (((WSUserImp) u).getUser().getPassword().equals(password)) return true;
                throw new BadCredentialException("Wrong password for " + name);
            }
        throw new BadCredentialException("Unknown user " + name);
    }
}
