// Stand-in for the host server's internal BadCredentialException (see README: stubs/).
package com.peltetec.ws.security;

public class BadCredentialException extends Exception {
    public BadCredentialException(String message) { super(message); }
}
