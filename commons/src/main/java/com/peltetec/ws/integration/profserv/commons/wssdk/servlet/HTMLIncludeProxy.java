/*
 * Streams a file from the AIS "/Customization/" folder, named by the fileName request parameter,
 * with a content type chosen from its extension. A name with a ".." segment, a failed lookup or an
 * I/O error returns false; a node that is not an existing regular file gets an error dialog
 * instead.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet;

import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.servlet.WSHttpServlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HTMLIncludeProxy extends WSHttpServlet {
  public static final String _CUSTOMIZATION_ROOT = "/Customization";
  private final Logger log = Logger.getLogger(this.getClass().getName());


  public boolean handle(WSContext context, HttpServletRequest request, HttpServletResponse response) {
    try {
      String fileName = request.getParameter("fileName");
      // Splits on both / and \ and compares each trimmed segment, so "css/../x" is refused while
      // "a..b.css" passes.
      if (hasParentSegment(fileName)) {
        return false;
      }
      File file = null;
      try {
        // Any exception from the lookup, including a missing node, ends the request with false and
        // writes nothing.
        file = context.getAisManager().getNode("/Customization/" + fileName).getFile();
      } catch (Exception e) {
        return false;
      }
      if (file != null && file.exists() && file.isFile()) {
        // The pattern must match the whole name, so it tests the ending only; images are sent as
        // download types, and user agents containing "MSIE" get application/ms-download.
        if (fileName.matches(".*(png|gif|jpe?g)$")) {
          if (isIE(request)) {
            response.setContentType("application/ms-download");
          } else {
            response.setContentType("application/octet-stream");
          }
        } else if (fileName.matches(".*css$")) {
          response.setContentType("text/css");
        } else if (fileName.matches(".*js$")) {
          response.setContentType("application/javascript");
        } else if (fileName.matches(".*txt")) {
          response.setContentType("text/plain");
        } else {
          response.setContentType("text/plain");
        }
        // The stream is closed right after the copy, and true tells the caller the response is
        // complete.
        OutputStream os = response.getOutputStream();
        FileUtils.fileToStream(file, os);
        FileUtils.close(os);
        return true;
      }


      // Reached only when the file is null, absent or not a regular file.
      WSSDKDialog dialog = new WSSDKDialog(context, request, response, getName(), WSSDKDialog.OK);
      dialog.addError("Can't find file to download!");
      dialog.printHtml(response.getWriter());
    } catch (IOException e) {
      log.error("IO Error: ", e);
    }
    return false;
  }

  private static boolean hasParentSegment(String path) {
    for (String segment : path.split("[/\\\\]")) {
      if ("..".equals(segment.trim())) {
        return true;
      }
    }
    return false;
  }

  public boolean isIE(HttpServletRequest request) {
    String userAgentStr = request.getHeader("User-Agent");
    return userAgentStr.indexOf("MSIE") >= 0;
  }

  public String getName() {
    return "include_proxy";
  }

  public String getDescription() {
    return "Proxy to include JavaScript, CSS etc.";
  }

  public String getVersion() {
    return "1.0";
  }
}
