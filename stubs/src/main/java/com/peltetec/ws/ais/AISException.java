// Stand-in for the host server's internal AISException (see README: stubs/).
package com.peltetec.ws.ais;

public class AISException extends Exception {
    public AISException(String message) { super(message); }
}
