// Stand-in for the host SDK's WSActionResult: the return value and message of an automatic action (see README: stubs/).
package com.peltetec.wssdk.component.autoaction;

public class WSActionResult {
    private final String value;
    private final String message;

    public WSActionResult(String value, String message) {
        this.value = value;
        this.message = message;
    }

    public String getValue() { return value; }
    public String getMessage() { return message; }
    public String toString() { return value + ": " + message; }
}
