// Stand-in for the host server's WSNotificationDeliveryException (see README: stubs/).
package com.peltetec.wssdk.component.notification;

public class WSNotificationDeliveryException extends Exception {
    public WSNotificationDeliveryException(String message) { super(message); }

}
