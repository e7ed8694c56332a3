// Stand-in for the host server's WSAisException (see README: stubs/).
package com.peltetec.wssdk.ais;

public class WSAisException extends Exception {
    public WSAisException(String message) { super(message); }

}
