/*
 * Streams a requested file to the browser as a download. The file comes from the AIS manager when
 * isAis is "true", or from a path under the file attribute storage directory otherwise. Relative
 * paths are refused if they contain "../" before or after URL decoding, or if their canonical path
 * falls outside the root. A missing file gets an error dialog instead of content, and the response
 * headers set the download name and a browser-dependent content type.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet.download;

import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.component.servlet.WSHttpServlet;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Download File Servlet
 * Downloads a file to the browser window from the file attribute storage directory or from AIS.
 */
public class WSDownloadServlet extends WSHttpServlet {

    /**
      * Normal browsers
      */
    private static final int NS=1;
    /**
     * IE related reason to set different mime types.
     */
     private static final int IE=2;

    /**
     * Returned by getUserAgent when the User-Agent header contains "Opera".
     */
    private static final int OPERA=3;

    private final Category log = Category.getInstance(getClass().getName());


    /**
     * Returns false on every refused or failed request and true only after the file has been
     * streamed.
     */
    public boolean handle(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        try {

            String fileName = request.getParameter("fileName");
            // The AIS source is used only for the value "true", in any letter case.
            boolean isAis =  "true".equalsIgnoreCase(request.getParameter("isAis"));

            // Checks the raw parameter; a missing fileName is refused as well.
            if(fileName == null || fileName.indexOf("../") >= 0) {
                //don't accept traversals beyond root
                return false;
            }
            //get the File from storage
            File file=null;
            if (isAis) {
                try {
                    file = context.getAisManager().getNode(fileName).getFile();
                } catch (WSAisException e) {
                    // The file name is HTML-escaped before it goes into the error page.
                    WSSDKDialog dialog = new WSSDKDialog(context, request, response, getName(), WSSDKDialog.OK);
                    dialog.addError("Can't load from AIS: "+WSEscape.escapeHtml(fileName));
                    dialog.printHtml(response.getWriter());
                    return false;
                }
            } else {
                //Decode file name
                URLDecoder.decode(fileName);
                String decodedName = URLDecoder.decode(fileName);
                // Repeats the check after decoding, for both separator styles, since an encoded
                // "..%2F" decodes to "../".
                if (decodedName.indexOf("../") >= 0 || decodedName.indexOf("..\\") >= 0) {
                    //don't accept encoded traversals beyond root
                    return false;
                }
                File rootDirectory = getRootDirectory(context);
                file = new File(rootDirectory, decodedName);
                // The canonical path resolves symlinks and other path forms that the string checks
                // above would not catch.
                if (!isInsideDirectory(rootDirectory, file)) {
                    //don't accept paths that resolve outside the root
                    return false;
                }
            }

            // A file that does not exist, or that is a directory, gets an error dialog instead of
            // content.
            if (file==null || !file.exists() || !file.isFile()) {
                WSSDKDialog dialog = new WSSDKDialog(context, request, response, getName(), WSSDKDialog.OK);
                dialog.addError("Can't find file to download!:"+WSEscape.escapeHtml(file == null ? fileName : file.getAbsolutePath()));
                dialog.printHtml(response.getWriter());
                return false;
            }
            // Add the header indicating the file's name.
            response.setHeader("Content-Disposition", "file;filename=\"" + file.getName().substring(file.getName().indexOf("_")+1) + "\"");
            // Set the mime type depending on the browser.
            if(getUserAgent(request) == IE) {
                response.setContentType("application/ms-download");
            } else {
                response.setContentType("application/octet-stream");
            }
            FileUtils.fileToStream(file, response.getOutputStream());
            return true;
        } catch (IOException e) {
            log.error("IO Error: ",e);
            return false;
        }
    }

    /**
     * Loaded when the servlet is created; getBundle throws MissingResourceException if
     * config/general cannot be found.
     */
    ResourceBundle generalProps = ResourceBundle.getBundle("config/general");

    private static boolean isInsideDirectory(File base, File candidate) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/attributes2/x" from matching the
        // root "/data/attributes".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return candidate.getCanonicalPath().startsWith(basePath);
    }


    public File getRootDirectory(WSContext context){
        String rootPath = null;
        try {
            // A missing key throws MissingResourceException and an empty value throws explicitly;
            // both fall back to the "attributes" folder in the WS temp directory.
            rootPath = generalProps.getString("file_attribute_storage");
            if (rootPath==null || "".equals(rootPath)) {
                throw new IOException("TODO");
            }
        } catch (Exception e) {
            rootPath = WSUtils.getTempDirectory(context).getAbsolutePath() + "/attributes/";
        }
        return new File(rootPath);
    }

    /**
     * Determine the user's browser: OPERA for Opera, NS for other non-IE browsers,
     * else IE (also when no User-Agent header is sent).
     * @return IE, OPERA or NS
     */
    public int getUserAgent(HttpServletRequest request) {
        int userAgent = IE;
        String userAgentStr = request.getHeader("User-Agent");
        if(userAgentStr!=null){
            if((userAgentStr.indexOf("Opera")>=0)){
                userAgent=OPERA;
            } else if(userAgentStr.indexOf("MSIE") < 0) {
                userAgent = NS;
            }
        }
        return userAgent;
    }


    /**
     * Also used as the dialog token for the error pages.
     */
    public String getName() {
        return "download_servlet";
    }

    public String getDescription() {
        return "Downloads a file specified by the fileName paramter from the WS temp directory.";
    }

    public String getVersion() {
        return "1.1";
    }
}
