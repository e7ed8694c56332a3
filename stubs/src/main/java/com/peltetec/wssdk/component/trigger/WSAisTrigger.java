// Stand-in for the host SDK's WSAisTrigger: run by the host when an AIS node changes (see README: stubs/).
package com.peltetec.wssdk.component.trigger;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSNode;

import java.util.Map;

public abstract class WSAisTrigger {
    public void execute(WSContext context, Map parameters, WSAisEventType eventType, WSNode node) { }

    public String getName() { return getClass().getName(); }
}
