// Stand-in for the host SDK's WSContext: the session a component runs in (see README: stubs/).
package com.peltetec.wssdk;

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

public interface WSContext {
    WSUser getUser();
    String getSessionToken();
    String getWorldServerVersion();
    WSAisManager getAisManager();
    WSAssetManager getAssetManager();
    WSAttributeManager getAttributeManager();
    WSConfigurationManager getConfigurationManager();
    WSCostManager getCostManager();
    WSExportImportManager getExportImportManager();
    WSIssueManager getIssueManager();
    WSLinguisticManager getLinguisticManager();
    WSLinkManager getLinkManager();
    WSMimeTypeManager getMimeTypeManager();
    WSNotificationManager getNotificationManager();
    WSScopeManager getScopeManager();
    WSTmManager getTmManager();
    WSUserManager getUserManager();
    WSWorkflowManager getWorkflowManager();
}
