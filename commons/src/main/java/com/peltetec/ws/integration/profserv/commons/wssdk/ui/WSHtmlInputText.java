package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to genearate HTML INPUT text / password tags.
 *
 */
public class WSHtmlInputText extends WSHtmlInput {

  /**
   * Creates a text input HTML tag. You can use this class to create password
   * controls (identical to text but the text is hidden) or readonly text tags.
   *
   * @param context WSContext Provides access to the WorldServer system.
   * @param request HttpServletRequest Provides information about the HTTP request.
   * @param response HttpServletResponse Assists the sending of HTML back to the client.
   * @param name String The name of the INPUT HTML component.
   * @param text String The initial text or value of the component.
   * @param maxLength int The maximum number of characters that the input field can hold.
   * If zero or less is provided then no maximuum is sent to HTML.
   */
  public WSHtmlInputText(WSContext context, HttpServletRequest request,
      HttpServletResponse response, String name, String text, int maxLength) {
    // maxLength zero or less prints no maxlength attribute.
    this(context, request, response, name, text, maxLength, false);
  }

  /**
   * Creates a text input HTML tag. You can use this class to create password /
   * readonly text tags.
   *
   * @param context WSContext Provides access to the WorldServer system.
   * @param request HttpServletRequest Provides information about the HTTP request.
   * @param response HttpServletResponse Assists the sending of HTML back to the client.
   * @param name String The name of the INPUT HTML component.
   * @param text String The initial text or value of the component.
   */
  public WSHtmlInputText(WSContext context, HttpServletRequest request,
      HttpServletResponse response, String name, String text) {
    // No maxlength and a plain text type.
    this(context, request, response, name, text, 0, false);
  }

  /**
   * Creates a text input HTML tag. You can use this class to create password
   * controls (identical to text but the text is hidden) or readonly text tags.
   *
   * @param context WSContext Provides access to the WorldServer system.
   * @param request HttpServletRequest Provides information about the HTTP request.
   * @param response HttpServletResponse Assists the sending of HTML back to the client.
   * @param name String The name of the INPUT HTML component.
   * @param text String The initial text or value of the component.
   * @param maxLength int The maximum number of characters that the input field can hold.
   * If zero or less is provided then no maximuum is sent to HTML.
   * @param asPassword boolean If to handle the input as a password field or not
   */
  public WSHtmlInputText(WSContext context, HttpServletRequest request,
      HttpServletResponse response, String name, String text, int maxLength,
      boolean asPassword) {
    // The value is resolved statically before super, since no instance method can run first. It is
    // never null, so the base class never reads the request or escapes again. Unlike the base
    // class, a value passed in is escaped too.
    super(context, request, response, name,
        getValue(request, name, text));
    setAttribute("type", asPassword ? "password" : "text");
    // Zero or less omits the attribute. For example, 40 gives maxlength="40".
    if (maxLength > 0) {
      setAttribute("maxlength", String.valueOf(maxLength));
    }
  }

  /**
   * Sets the "onkeypress" event that generates doSubmit if the ENTER key is
   * used.
   *
   * @param action String The action the generated doSuubmit javascript method should invoke.
   * @return void
   */
  public void setSubmitOnEnter(String action) {
    // keyCode 13 is the Enter key. The action is placed inside single quotes of the handler as
    // given.
    setAttribute(
        "onkeypress",
        "if (event.keyCode == 13) { doSubmit('" + action + "'); }");
  }

  /**
   * Returns the text HTML value.
   *
   * @param request HttpServletRequest The request that generated the HTML form containing this text tag.
   * @param name String The name tag of the text tag.
   * @param text String The initial text of this text tag.
   * @return String
   */
  private static String getValue(HttpServletRequest request, String name,
      String text) {

    // Explicit text wins over the request parameter, even an empty string, since only null falls
    // back.
    String value = text;
    if (value == null) {
      value = request.getParameter(name);
      if (value == null) {
        value = "";
      }
    }

    // Every path is escaped once here, so the caller passes raw text.
    return com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape.escapeHtml(value);
  }
}
