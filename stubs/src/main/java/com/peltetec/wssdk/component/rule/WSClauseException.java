// Stand-in for the host server's WSClauseException (see README: stubs/).
package com.peltetec.wssdk.component.rule;

public class WSClauseException extends Exception {
    public WSClauseException(String message) { super(message); }

}
