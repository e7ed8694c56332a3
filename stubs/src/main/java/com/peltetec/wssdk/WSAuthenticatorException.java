// Stand-in for the host server's WSAuthenticatorException (see README: stubs/).
package com.peltetec.wssdk;

public class WSAuthenticatorException extends RuntimeException {
    public WSAuthenticatorException(String message) { super(message); }
    public WSAuthenticatorException(Throwable cause) { super(cause); }

}
