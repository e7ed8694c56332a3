// Stand-in for the host SDK's WSUIHooksComponent: snippets the host adds to its pages (see README: stubs/).
package com.peltetec.wssdk.component.ui;

import com.peltetec.wssdk.WSContext;

import javax.servlet.http.HttpServletRequest;

public abstract class WSUIHooksComponent {
    public String getName() { return getClass().getSimpleName(); }
    public abstract String getDescription();
    public abstract String getVersion();

    public String generateUsefulLinksSnippet(WSContext context, HttpServletRequest request) { return ""; }
    public String generateTransportSnippet(WSContext context, HttpServletRequest request, String pageToken) { return ""; }
    public String generateUploadCreateProjectsPageSnippet(WSContext context, HttpServletRequest request) { return ""; }
    public String generateBWBSnippet(WSContext context, HttpServletRequest request) { return ""; }
    public String generateSAESnippet(WSContext context, HttpServletRequest request) { return ""; }

    /** Shown on the host's login page (the stand-in's login-page hook); the context is the host's own. */
    public String generateLoginPageSnippet(WSContext context, HttpServletRequest request) { return ""; }
}
