// Stand-in for the host SDK's WSAuthenticator: decides a login in place of the host's password check (see README: stubs/).
package com.peltetec.wssdk.component.security;

import com.peltetec.wssdk.WSAuthenticatorException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.user.WSUser;

public abstract class WSAuthenticator {
    public abstract void authenticate(WSContext context, WSUser user, String password) throws WSAuthenticatorException;
    public abstract String getName();
    public abstract String getDescription();
    public abstract String getVersion();
}
