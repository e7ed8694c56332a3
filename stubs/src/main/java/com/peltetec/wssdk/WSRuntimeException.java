// Stand-in for the host SDK's WSRuntimeException (see README: stubs/).
package com.peltetec.wssdk;

public class WSRuntimeException extends RuntimeException {
    public WSRuntimeException() { }
    public WSRuntimeException(String message) { super(message); }
    public WSRuntimeException(Throwable cause) { super(cause); }
    public WSRuntimeException(String message, Throwable cause) { super(message, cause); }
}
