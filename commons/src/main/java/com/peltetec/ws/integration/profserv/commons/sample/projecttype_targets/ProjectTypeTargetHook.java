/*
 * Injects JavaScript into project-creation pages and editor pages. On the transport
 * create-projects page and the upload page, filterProjectTypeLocales adds jQuery and
 * filter_project_types.js from the /Customization repository folder. It also adds the
 * per-project-type locale id arrays produced by FilterTargetLocalesHook. The BWB and SAE editor
 * hooks instead embed fix_bwb_safari.js after jQuery. embed reads scripts from the repository and
 * embedJS wraps them in script tags.
 */
package com.peltetec.ws.integration.profserv.commons.sample.projecttype_targets;

import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlUIHook;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.component.ui.WSUIHooksComponent;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ProjectTypeTargetHook extends WSUIHooksComponent {
    private static final Logger log = Logger.getLogger(ProjectTypeTargetHook.class);

    public ProjectTypeTargetHook() {
    }

    public String generateTransportSnippet(WSContext context, HttpServletRequest request, String pageToken) {
        // Only page tokens containing transport.projects.create get the filter script; every other
        // transport page gets an empty string.
        if (pageToken.contains("transport.projects.create"))   //YES, this is the relevant page
            return filterProjectTypeLocales(context, request);

        return "";
    }

    public String generateUploadCreateProjectsPageSnippet(WSContext context, HttpServletRequest request) {
        return filterProjectTypeLocales(context, request);
    }

    private String filterProjectTypeLocales(WSContext context, HttpServletRequest request) {
        try {
            WSHtmlUIHook hook = new WSHtmlUIHook(context, request);

            // Two relative jQuery paths are added, covering pages served from directories one
            // level apart.
            hook.add("<script language='JavaScript' src='js/jquery/jquery.js'> </script>");
            hook.add("<script language='JavaScript' src='../js/jquery/jquery.js'> </script>");

            embedJS(context, hook, "filter_project_types.js");

            hook.add(new FilterTargetLocalesHook().display(context, request));
            return hook.getHtml();
        } catch (Exception e) {
            // Any failure is logged and returned as error text, so the page still renders.
            log.error("Can't filter project type target locales", e);
            return "INTERNAL ERROR:" + e.getMessage();
        }
    }

    public String generateBWBSnippet(WSContext context, HttpServletRequest request) {
        System.out.println("apple-test");
        return _handleEditorSafariJSFixes(context, request);
    }

    public String generateSAESnippet(WSContext context, HttpServletRequest request) {
        return _handleEditorSafariJSFixes(context, request);
    }

    /**
     * Builds the editor snippet; repository and read errors are logged and returned as message
     * text rather than thrown.
     */
    private String _handleEditorSafariJSFixes(WSContext context, HttpServletRequest request) {
        try {
            WSHtmlUIHook hook = new WSHtmlUIHook(context, request);
            hook.add("<script language='JavaScript' src='js/jquery/jquery.js'> </script>");
            embedJS(context, hook, "fix_bwb_safari.js");
            return hook.getHtml();
        } catch (IOException e) {
            e.printStackTrace();
            log.error("UI Hook error", e);
            return "UI Hook error! " + e.getMessage();
        } catch (WSAisException e) {
            e.printStackTrace();
            log.error("Can't load UI hook JavaScript!", e);
            return "Can't load UI hook JavaScript! " + e.getMessage();
        }
    }

    public String getDescription() {
        return "Sample UI Hook";
    }

    public String getVersion() {
        return "1.0";
    }

    /**
     * Surrounds the file contents with script tags; if the file is missing, the tags are still
     * written with nothing between them.
     */
    private void embedJS(WSContext context, WSHtmlUIHook hook, String name) throws WSAisException, IOException {
        hook.add("<script>\n");
        embed(context, hook, name);
        hook.add("\n</script>\n");
    }

    private void embed(WSContext context, WSHtmlUIHook hook, String name) throws WSAisException, IOException {
        WSNode node = context.getAisManager().getNode("/Customization/" + name);

        // A missing repository file is only logged as a warning, so the page renders without that
        // script.
        if (node == null) {
            log.warn("Can't find: " + name);
            return;
        }

        InputStream is = node.getInputStream();
        hook.add(FileUtils.getStreamAsString(is));

        FileUtils.close(is);
    }
}
