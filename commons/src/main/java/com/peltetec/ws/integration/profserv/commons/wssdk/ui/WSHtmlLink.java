package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to interfate HTML &lt;A HREF&gt; tags.
 *
 */
public class WSHtmlLink extends WSHtmlContainer {

  protected String text;
  private String href;
  private boolean doSubmit;

  /**
   * Constructio a WorldServer LINK tag. If the href is null, the OnClick() event must be used
   * in order to process the LINK.
   *
   * @param context WSContext The session context for accessing WorldServer.
   * @param request HttpServletRequest The servlet request, for reading the parmaeters.
   * @param response HttpServletResponse The servlet response for writing HTML information.
   * @param href String The href of HTML LINK tag.
   */
  public WSHtmlLink(WSContext context,
                    HttpServletRequest request,
                    HttpServletResponse response, String href) {
    this(context, request, response, href, null, null);
  }

  /**
   * Constructio a WorldServer LINK tag. If the href is null, the OnClick() event must be used
   * in order to process the LINK.
   *
   * @param context WSContext The session context for accessing WorldServer.
   * @param request HttpServletRequest The servlet request, for reading the parmaeters.
   * @param response HttpServletResponse The servlet response for writing HTML information.
   * @param href String The href of HTML LINK tag.
   * @param text String The text that the link is containing.
   */
  public WSHtmlLink(WSContext context,
                    HttpServletRequest request,
                    HttpServletResponse response, String href, String text) {
    this(context, request, response, href, text, null);
  }

  /**
   * Constructor for LINK text. If the href is null, the OnClick() event must be used
   * in order to process the LINK.
   *
   * @param context WSContext The session context for accessing WorldServer.
   * @param request HttpServletRequest The servlet request, for reading the parmaeters.
   * @param response HttpServletResponse The servlet response for writing HTML information.
   * @param href String The href of HTML LINK tag.
   * @param text String The text that the link is containing.
   * @param style String The CSS class of the link; "link_default" if null.
   */
  public WSHtmlLink(WSContext context,
                    HttpServletRequest request,
                    HttpServletResponse response, String href, String text, String style) {
    super(context, request, response);
    this.text = text;
    this.href = href;

    // A null style gives the CSS class link_default.
    if (style == null)
      style = "link_default";
    setAttribute("class", style);
    // The hint defaults to the link text. A later setHint call overwrites both mouse handlers.
    setHint(text);
  }

  public void printHtml(PrintWriter out) {
    // The submit form of the href is built at print time, so setDoSubmit may be called at any
    // point before printing. The stored href is kept, so the link prints the same every time.
    String link = href;
    if (doSubmit)
      link = convertToSubmit(href);
    // A null href prints an anchor with no href, and only its handlers act on a click.
    out.print("<a " + (link == null ? "" : "href=\"" + link + "\""));
    printAttributes(out);
    out.print(">");
    if (text != null)
      out.print(escapeHtml(text));
    super.printHtml(out);
    out.print("</a>");
  }

  /** Set hint text that pops up in the javascript status bar in the bottom
   * of the HTML window when the user hovers above this link.
   * @param hint String hint text.
   */
  public void setHint(String hint) {
    // The hint sits inside a single-quoted script string, hence escapeJScript. Returning true
    // keeps the browser's own status text from replacing it.
    setAttribute("onmouseover",
                 "window.status='" +
                 com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape.escapeJScript(hint) +
                 "'; return true;");
    setAttribute("onmouseout", "window.status='';");
  }

  /**
   * Only stored here; it takes effect in printHtml.
   */
  public void setDoSubmit(boolean doSubmit) {
    this.doSubmit = doSubmit;
  }

  /**
   * Posts the first form on the page to href in the same window, rather than following the link.
   */
  private String convertToSubmit(String href) {
    return "javascript: document.forms[0].action='" +
        com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape.escapeJScript(href) +
        "'; " +
        "document.forms[0].target='_self';" + "document.forms[0].submit();";
  }
}
