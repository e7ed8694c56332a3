package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>This class helps with the rendering of top area containing
 * the page title, instructions etc.
 * </p>
 *
 */
public class WSHtmlPage extends WSHtmlContainer {

  protected String pageToken;
  protected Object[] args;
  private String onSubmit;
  private OpenerToken openerToken;
  private String redirectUrl;
  private String bodyAttributes;
  private List onActionMessages;
  /**
   * null prints no scroll attribute. Once set it can only be true or false.
   */
  private Boolean hasScrollbar = null;
  private boolean isSticky, restoreScroll;

  public WSHtmlPage(WSContext context,
                    HttpServletRequest request,
                    HttpServletResponse response, String pageToken) {
    this(context, request, response, pageToken, null);
  }

  public WSHtmlPage(WSContext context,
                    HttpServletRequest request,
                    HttpServletResponse response, String pageToken, Object[] args) {
    super(context, request, response);
    this.pageToken = pageToken;
    this.args = args;
  }

  /**
   * The text comes from the token pageToken + ".instr". Content is added in call order, so its
   * place on the page follows the order of add calls.
   */
  public void addInstructions(Object[] args) {
    add(
      "<div style=\"padding-top:10px; padding-bottom:10px\"><span class=page_instructions>" +
      getString(pageToken + ".instr", args) + "</span> ");
    add("</div>\n\n");
  }

  public void addInstructions() {
    addInstructions(null);
  }

  /** Add a hint to the page. Loads the default hint token for the page.
   */
  public void addHint() {
    addHint(0, null);
  }

  /** Add a hint to the page. Loads the default hint token for the page.
   * @param args Object[]
   */
  public void addHint(Object[] args) {
    addHint(0, args);
  }

  /** Add a named hint to the page. Loads the a hint token with a different
   * hint id for the page.
   * @param hintNum int Hint id the same as the id for the hint token.
   */
  public void addHint(int hintNum) {
    addHint(hintNum, null);
  }

  /** Add a named hint to the page. Loads the a hint token with a different
   * hint id for the page.
   * @param hintNum int Hint id the same as the id for the hint token.
   * @param args Object[]
   */
  public void addHint(int hintNum, Object[] args) {
    // hintNum 0 uses ".hint" and other numbers are appended. For example, 2 gives pageToken +
    // ".hint2".
    String hintToken = pageToken + (hintNum == 0 ? ".hint" : ".hint" + hintNum);
    String hintString = getString(hintToken, args);
    Object[] hArgs = new Object[]{hintString};
    _addHint(hArgs);

  }

  /**
   * The token is used as given, not prefixed with the page token.
   */
  public void addHint(String token) {
    Object[] hArgs = new Object[]{getString(token)};
    _addHint(hArgs);
  }


  /**
   * The hint text is the single argument to the common.hint_string resource.
   */
  private void _addHint(Object[] hArgs) {
    add("<p><font class=page_hint>" + getString("common.hint_string", hArgs) +
        "</font><p>\n\n");

  }

  /**
   * The error text is added as markup, as given.
   */
  public void addError(String error) {
    add("<p><font class=page_error>" + error + "</font><p>\n\n");
  }


  /**
   * Created on first call and reused after that, so every caller gets the same token. The token is
   * printed only if this was called.
   */
  public String getOpener() {
    if (openerToken == null) {
      openerToken = new OpenerToken(context, request, response);
    }
    return openerToken.get();
  }

  public String getTitle() {
    return getString(pageToken + ".title", args);
  }

  /**
   * Sets the javascript that should be run during OnSubmit
   */
  public void setOnSubmit(String onSubmit) {
    this.onSubmit = onSubmit;
  }

  /** Set all the text that should go in the BODY tag. For example,
   * background color etc. All the attributes must be separated by spaces
   * and assumed to be an html like:
   * <p>setBodyAttributes("bgcolor=yellow");</p>
   * <p>setBodyAttributes("background=bg.gif bgcolor=yellow width=100%"');</p>
   *
   * @param bodyAttributes String the body attributes.
   */
  public void setBodyAttributes(String bodyAttributes) {
    this.bodyAttributes = bodyAttributes;
  }

  public String getBodyAttributes() {
    return bodyAttributes;
  }

  /** By default the scrollbar for the window could dissapear. You can
   * force it to be present by issue setScrollbar(true).
   *
   * @param hasScrollbar boolean If true then the window always has a scrollbar
   * If false then it always does not have a scrollbar.
   */
  public void setScrollbar(boolean hasScrollbar) {
    // Stored as a Boolean so the unset state can print nothing.
    this.hasScrollbar = hasScrollbar ? Boolean.TRUE : Boolean.FALSE;
  }

  /** Set the WorldServer page token for loading the title, instructions etc.
   *
   * @param pageToken String The new WorldServer page token to use for this page.
   */
  public void setPageToken(String pageToken) {
    this.pageToken = pageToken;
  }

  /**
   * Adds a message that will show up when this action is called through <br>
   * <code>doSubmit(String)</code>. The message will disappear after the
   * page resubmits.
   *
   * @param action String The action to attach the message to.
   * @param message String The message that should be printout on action.
   */
  public void addActionMessage(String action, String message) {
    // Each message is a hidden div with id action + "_act_msg". doSubmit shows it when called with
    // that action. Adding the same action twice gives two divs with one id.
    if (onActionMessages == null) {
      onActionMessages = new ArrayList();
    }
    add("<div id=" + action + "_act_msg style=\"display: none\">" +
        "<font class=page_error>" + message +
        "</font><p></div>");
    onActionMessages.add(action);
  }

  /** Immediately redirects the page to a new one.
   * @param redirectUrl String If set, the url to redirect to.
   */
  public void redirect(String redirectUrl) {
    // A non-null URL replaces the whole page output with a script redirect.
    this.redirectUrl = redirectUrl;
  }

  /** Sets if this page keeps its scroll position between submits.
   * Also enables or disables restoring the scroll position.
   */
  public void setSticky(boolean isSticky) {
    // This also sets scroll restoring. Call setRestoreScrollPosition afterwards to turn restoring
    // off on a sticky page.
    this.isSticky = isSticky;
    setRestoreScrollPosition(isSticky);
  }

  /** Whether the scroll position is restored when the page is sticky.
   *
   * @return boolean
   */
  public boolean restoreScrollPosition() {
    return restoreScroll;
  }

  /** Sets whether the scroll position is restored when the page is sticky.
   *
   * @param b boolean
   */
  public void setRestoreScrollPosition(boolean b) {
    this.restoreScroll = b;
  }

  public void printHtml(PrintWriter out) {
    // In redirect mode only the script is written: no head, children or form.
    if (redirectUrl != null) {
      out.println("<script language=javascript>");
      out.println("   document.location.href='" +
                  WSUIUtils.randomizeLink(redirectUrl) + "';");
      out.println("</script>");
      return;
    }

    // The header opens html, body and form, and the footer closes them, so children land inside
    // the form.
    printHeader(out);
    super.printHtml(out);
    printFooter(out);
  }

  /**
   * Lines are printed in the head in the order added.
   */
  private java.util.List headerTextList = new java.util.ArrayList();

  public void addHeader(String headerText) {
    headerTextList.add(headerText);
  }

  protected void printHeader(PrintWriter out) {
    out.println("<!DOCTYPE HTML>");
    out.print("<html>\n<head>\n\n<title>Idiom WorldServer - ");
    out.print(getTitle());
    out.println("</title>");
    for (int x = 0; x < headerTextList.size(); x++)
      out.println(headerTextList.get(x));
    out.print("<link rel='stylesheet' href='" +
              getString("path.stylesheet") + "' ");
    out.println("type='text/css'>");
    out.print("<script language=JavaScript ");
    out.println("src='general.js'></script>");
    out.print("<script language=JavaScript ");
    out.println("src='ws_ext?servlet=include_proxy&fileName=ips.js&token=" +
                context.getSessionToken() + "'></script>");

    out.println("</head>\n");

    out.print("<body ");

    // The body attributes are printed verbatim, followed by a space and the onload focus attribute.
    if (bodyAttributes != null)
      out.print(bodyAttributes);
    String onFocusAttr = getFocusOnLoadAttribute();
    if (onFocusAttr != null)
      out.print((bodyAttributes != null ? " " : "") + onFocusAttr);

    if (hasScrollbar != null) {
      if (hasScrollbar.booleanValue()) {
        out.print(" scroll=yes");
      }
      else {
        out.print(" scroll=no");
      }
    }

    out.println(">");
    // Every script here uses document.forms[0], so this must stay the first form on the page.
    out.println("<form style=\"width:100%; height: 100%\" method=post>");
  }


  protected void printFooter(PrintWriter out) {
    // doSubmit copies formAction into the form action and writes its name argument into
    // submittedBy.
    out.println("<input type=hidden name=formAction value=\"" +
        com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape.escapeHtml(getInvoker()) + "\">");
    out.println("<input type=hidden name=submittedBy value=\"\">");
    out.println("<input type=hidden name=methodUsed value=" +
                request.getMethod() + ">");
    // These print before the form closes, so the scroll fields are posted with it.
    printSkickyHook(out);
    printDoSubmitHook(out);
    out.println("</form>\n</body>");
    // The opener script is printed after the body.
    printOpenerToken(out);
    out.println("</html>");
  }

  /** This method will write out the javascript code for passing an
   * opener token back to WorldServer.
   * @param out PrintWriter
   */
  protected void printOpenerToken(PrintWriter out) {
    if (openerToken != null)
      openerToken.printHtml(out);
  }

  protected void printSkickyHook(PrintWriter out) {
    if (!isSticky) {
      return;
    }
    out.println("<input type=hidden name=scrollPositionX>");
    out.println("<input type=hidden name=scrollPositionY>");

    // Even when restoring is off, the fields are printed, so positions are still posted.
    if (!restoreScroll) {
      return;
    }

    //Restore window scroll.
    String scrollX = request.getParameter("scrollPositionX");
    String scrollY = request.getParameter("scrollPositionY");

    // Both values must parse as int. A missing parameter is null and throws like non-numeric text,
    // and no scroll script is printed.
    try {
      Integer.parseInt(scrollX);
      Integer.parseInt(scrollY);
    }catch (Exception e) {
      return;
    }

    printWindowScroll(out, scrollX, scrollY);
  }

  protected void printWindowScroll(PrintWriter out,
                                   String scrollX, String scrollY) {
    out.println("<script language=\"javascript\">");
    out.println("    window.scrollBy(" + scrollX + ", " + scrollY + ");");
    out.println("</script>");
  }

  protected void printWindowScrollSettings(PrintWriter out) {
    // Captures the scroll offsets at submit time into the hidden fields.
    out.println("    document.forms[0].scrollPositionX.value=document.body.scrollLeft;");
    out.println("    document.forms[0].scrollPositionY.value=document.body.scrollTop;");
  }

  /**
   * doSubmit runs in order: save scroll, the custom onSubmit code, show action messages, then set
   * action, target and submittedBy and submit.
   */
  protected void printDoSubmitHook(PrintWriter out) {
    out.println("<script language=\"javascript\">");
    out.println("function doSubmit(name) {");

    if (isSticky) {
      printWindowScrollSettings(out);
    }

    // Print onsubmit.
    if (onSubmit != null) {
      // Printed inline inside doSubmit, so this code can refer to name.
      out.println(onSubmit);
    }

    // Print onactionmessage.
    if (onActionMessages != null) {
      for (int i = 0; i < onActionMessages.size(); i++) {
        String action = (String) onActionMessages.get(i);
        String messageId = action + "_act_msg";
        out.println(
            "if(name == '" + action + "') {                \n" +
            "   var obj = getDocElement(\"" + messageId + "\");\n" +
            "   obj.style.display='block';                 \n" +
            " }");
      }
    }

    out.println(" document.forms[0].action=document.forms[0].formAction.value;");
    out.println(" document.forms[0].target='_self';");
    out.println(" document.forms[0].submittedBy.value=name;");
    out.println(" document.forms[0].submit();");
    out.println("}");
    out.println("</script>");
  }

  /**
   * Returns null when there is no focusable child or its name is null.
   */
  protected String getFocusOnLoadAttribute() {

    WSFocusableComponent firstFocusable = getFirstFocusable();
    if (firstFocusable != null) {
      String name = firstFocusable.getFirstFocusableName();
      if (name != null)
        return "onload=\"requestFocus('" + name + "')\"";
    }
    return null;
  }

  class OpenerToken extends WSHtmlComponent {

    /**
     * Creation time in milliseconds as a string, fixed for the life of the page.
     */
    private String token = String.valueOf(System.currentTimeMillis());

    OpenerToken(WSContext context,
                HttpServletRequest request,
                HttpServletResponse response) {
      super(context, request, response);
    }

    String get() {
      return token;
    }

    public void printHtml(PrintWriter out) {
      out.println("<script language=javascript>");
      out.println("  pagetoken='" + token + "';");
      out.println("  pagelocation='" + getInvoker() + "';");
      out.println("</script>");
    }
  }

}
