// Stand-in for the host's web services client WSRuntimeException (see README: stubs/).
package com.peltetec.webservices.client;

public class WSRuntimeException extends RuntimeException {
    public WSRuntimeException(String message) { super(message); }
    public WSRuntimeException(Throwable cause) { super(cause); }
}
