// Stand-in for the host SDK's WSNotificationDeliveryComponent: delivers the host's notifications (see README: stubs/).
package com.peltetec.wssdk.component.notification;

import com.peltetec.wssdk.WSContext;

public abstract class WSNotificationDeliveryComponent {
    public abstract void sendNotification(WSContext context, WSNotificationDeliveryMessage message)
            throws WSNotificationDeliveryException;
    public abstract String getDescription();
    public abstract String getVersion();

    public String getName() { return getClass().getSimpleName(); }
}
