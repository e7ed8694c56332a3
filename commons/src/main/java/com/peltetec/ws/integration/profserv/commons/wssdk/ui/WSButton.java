/*
 * Renders a link styled as a button, with href "#" and an onclick that calls the page's
 * handleButton function. The call passes submit and popup flags, a randomized URL, and the popup
 * name and style, then returns false so the browser does not follow the link.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSButton extends WSHtmlLink {

  public WSButton(WSContext context, HttpServletRequest request, HttpServletResponse response, String label, String url) {
    this(context, request, response, label, url, false, null, null);
  }


  public WSButton(WSContext context, HttpServletRequest request, HttpServletResponse response, String label, String url, boolean submit) {
    this(context, request, response, label, url, submit, null, null);
  }

    public WSButton(WSContext context, HttpServletRequest request, HttpServletResponse response, String label, String url, boolean submit, String popupName, String popupStyle) {
    // Spaces in the label become character 160, a non-breaking space, so the caption stays on one
    // line.
    super(context, request, response, "#", sp2nbsp(label), "button");
      setAttribute("onclick", formUrl(url, submit, popupName, popupStyle));
  }


  public void setJScript(String jScript) {
    jScript = jScript.trim();
    if (!jScript.endsWith(";")) {
      jScript += ";";
    }
    // Replaces the handleButton call, so "doIt()" becomes "doIt(); return false;".
    setAttribute("onclick", jScript + " return false;");
  }

    private String formUrl(String url, boolean submit, String popupName, String popupStyle) {
      StringBuffer buf = new StringBuffer();
      buf.append("handleButton(");
      buf.append(submit?"true":"false").append(", ");
      // The popup flag is true only when a popup name is given.
      buf.append(popupName!=null?"true":"false").append(", '");
      buf.append(jsArg(WSUIUtils.randomizeLink(url))).append("', '");
      buf.append(jsArg(popupName)).append("', '");
      buf.append(jsArg(popupStyle)).append("'); return false;");
      return buf.toString();
  }

  /**
   * String.valueOf turns null into the text "null". JavaScript escaping runs first and HTML
   * escaping second because the result sits inside an HTML attribute.
   */
  private static String jsArg(String value) {
    return WSEscape.escapeHtml(WSEscape.escapeJScript(String.valueOf(value)));
  }

  private static String sp2nbsp(String str) {
    if (str == null) {
      return str;
    }

    return str.replace(' ', (char) 160);
  }
}
