// Stand-in for the host server's WSAttributeNotSupportedException (see README: stubs/).
package com.peltetec.wssdk;

public class WSAttributeNotSupportedException extends RuntimeException {
    public WSAttributeNotSupportedException(String message) { super(message); }
    public WSAttributeNotSupportedException(Throwable cause) { super(cause); }

}
