// Stand-in for the host server's internal WSContext implementation: the SDK view of a core context; every context handed out is one (see README: stubs/).
package com.peltetec.ws.sdkcore;

import com.peltetec.wssdk.ais.WSAisManager;
import com.peltetec.wssdk.ais.WSMimeTypeManager;
import com.peltetec.wssdk.asset.WSAssetManager;
import com.peltetec.wssdk.attribute.WSAttributeManager;
import com.peltetec.wssdk.configuration.WSConfigurationManager;
import com.peltetec.wssdk.costmodel.WSCostManager;
import com.peltetec.wssdk.exchange.WSExportImportManager;
import com.peltetec.wssdk.issue.WSIssueManager;
import com.peltetec.wssdk.linguistic.WSLinguisticManager;
import com.peltetec.wssdk.linkage.WSLinkManager;
import com.peltetec.wssdk.notification.WSNotificationManager;
import com.peltetec.wssdk.scoping.WSScopeManager;
import com.peltetec.wssdk.tm.WSTmManager;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSUserManager;
import com.peltetec.wssdk.workflow.WSWorkflowManager;

public class WSContextImp implements com.peltetec.wssdk.WSContext {
    private final com.peltetec.ws.WSContext context;
    private final WSNotificationManager notificationManager = new WSNotificationManager();

    public WSContextImp(com.peltetec.ws.WSContext context) { this.context = context; }

    public com.peltetec.ws.WSContext getWsContext() { return context; }

    public WSUser getUser() { return context.getSdkUser(); }
    public String getSessionToken() { return context.getWSSession().getId(); }
    public String getWorldServerVersion() { return host.Store.VERSION; }
    public WSAisManager getAisManager() { return new WSAisManager(); }
    public WSAssetManager getAssetManager() { return new WSAssetManager(); }
    public WSAttributeManager getAttributeManager() { return new WSAttributeManager(); }
    public WSConfigurationManager getConfigurationManager() { return new WSConfigurationManager(); }
    public WSCostManager getCostManager() { return new WSCostManager(); }
    public WSExportImportManager getExportImportManager() { return new WSExportImportManager(); }
    public WSIssueManager getIssueManager() { return new WSIssueManager(context); }
    public WSLinguisticManager getLinguisticManager() { return new WSLinguisticManager(); }
    public WSLinkManager getLinkManager() { return new WSLinkManager(); }
    public WSMimeTypeManager getMimeTypeManager() { return new WSMimeTypeManager(); }
    public WSNotificationManager getNotificationManager() { return notificationManager; }
    public WSScopeManager getScopeManager() { return new WSScopeManager(); }
    public WSTmManager getTmManager() { return new WSTmManager(); }
    public WSUserManager getUserManager() { return new WSUserManager(); }
    public WSWorkflowManager getWorkflowManager() { return new WSWorkflowManager(); }

    public boolean equals(Object o) { return o instanceof WSContextImp && ((WSContextImp) o).getSessionToken().equals(getSessionToken()); }

    public int hashCode() { return getSessionToken().hashCode(); }
}
