// Stand-in for the host server's internal WSRuntimeException (see README: stubs/).
package com.peltetec.ws;

public class WSRuntimeException extends RuntimeException {
    public WSRuntimeException(String message) { super(message); }
    public WSRuntimeException(String message, Throwable cause) { super(message, cause); }
    public WSRuntimeException(Throwable cause) { super(cause); }
}
