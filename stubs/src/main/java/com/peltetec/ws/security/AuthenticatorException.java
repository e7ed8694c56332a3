// Stand-in for the host server's internal AuthenticatorException (see README: stubs/).
package com.peltetec.ws.security;

public class AuthenticatorException extends Exception {
    public AuthenticatorException(String message) { super(message); }
}
