// Stand-in for the host server's internal PasswordExpiredException (see README: stubs/).
package com.peltetec.ws.security;

public class PasswordExpiredException extends AuthenticatorException {
    public PasswordExpiredException() { super("Password expired"); }
}
