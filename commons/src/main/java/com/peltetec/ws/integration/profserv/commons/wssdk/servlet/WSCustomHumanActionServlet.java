/*
 * Adapts the human-action servlet to asset tasks. The WSTask handle converts the tasks with
 * WSAAUtils.getAssetTasks and delegates to the abstract asset-task handle that subclasses
 * implement, logging any runtime exception before rethrowing it. embed and embedJS copy a file
 * from the AIS "/Customization/" folder into an HTML container without escaping, embedJS wrapping
 * it in a script element.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet;

import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlContainer;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.servlet.WSHumanActionServlet;
import com.peltetec.wssdk.workflow.WSTask;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class WSCustomHumanActionServlet extends WSHumanActionServlet {
  private static final Logger log = Logger.getLogger(WSCustomHumanActionServlet.class);

  public boolean handle(WSContext context, WSTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
    try {
      // Only runtime exceptions are caught here, so the log entry comes from this class before the
      // caller sees the same exception.
      return handle(context, WSAAUtils.getAssetTasks(tasks), request, response);
    } catch (RuntimeException e) {
      log.error("Internal error", e);
      throw e;
    }
  }

  public abstract boolean handle(WSContext context, WSAssetTask tasks[], HttpServletRequest request, HttpServletResponse response);

  public void embedJS(WSContext context, WSHtmlContainer hook, String name) throws WSAisException, IOException {
    hook.add("<script>\n");
    embed(context, hook, name);
    hook.add("\n</script>\n");
  }

  public void embed(WSContext context, WSHtmlContainer hook, String name) throws WSAisException, IOException {
    // Escaping is turned off so the file's text goes in as raw markup; it is turned back on only
    // when the read succeeds, and an exception leaves it off.
    hook.setEscaping(false);

    WSNode node = context.getAisManager().getNode("/Customization/" + name);

    InputStream is = node.getInputStream();
    hook.add(FileUtils.getStreamAsString(is));
    FileUtils.close(is);

    hook.setEscaping(true);
  }
}
