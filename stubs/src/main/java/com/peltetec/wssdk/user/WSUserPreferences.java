// Stand-in for the host SDK's user preferences (see README: stubs/).
package com.peltetec.wssdk.user;

import java.util.TimeZone;

public class WSUserPreferences {
    private final TimeZone timeZone;

    public WSUserPreferences(TimeZone timeZone) { this.timeZone = timeZone; }

    public TimeZone getTimeZone() { return timeZone; }
}
