/*
 * Renders a radio input with an optional image and an optional clickable label. The constructors
 * pass into the eight-argument one, which marks the button checked from an explicit flag or, when
 * the flag is null, from the request. setImage may be called any time before printing. printHtml
 * writes the input, then the image, then the label.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates the WorldServer &lt;INPUT type=radio&gt; tag.
 *
 */
public class WSHtmlInputRadioButton extends WSHtmlInput {

  private String text, style, id;
  private WSHtmlImage img;

  public WSHtmlInputRadioButton(WSContext context,
                                HttpServletRequest request,
                                HttpServletResponse response, String name, String text, String value) {
    this(context, request, response, name, text, value, null, null);
  }

  public WSHtmlInputRadioButton(WSContext context,
                                HttpServletRequest request,
                                HttpServletResponse response, String name, String text, String value, String style) {
    this(context, request, response, name, text, value, null, style);
  }

  public WSHtmlInputRadioButton(WSContext context,
                                HttpServletRequest request,
                                HttpServletResponse response, String name, String text, String value,
                                Boolean isChecked) {
    this(context, request, response, name, text, value, isChecked, null);
  }

  public WSHtmlInputRadioButton(WSContext context,
                                HttpServletRequest request,
                                HttpServletResponse response, String name, String text, String value,
                                Boolean isChecked, String style) {
    super(context, request, response, name, value);
    setAttribute("type", "radio");
    // Only the first submitted value for the name is compared, as a radio group submits a single
    // choice; a null flag and a request value equal to this button's value select it.
    if ((isChecked == null && value.equals(this.request.getParameter(name))) ||
      (isChecked != null && isChecked.booleanValue())) {
      setAttribute("checked");
    }

    this.text = text;
    this.style = style;
    // Non-blank text gets a hex id from hashCode() so the label can target this input; otherwise
    // id stays null.
    if (text != null && !text.trim().equals("")) {
      id = Integer.toHexString(hashCode());
      setAttribute("id", id);
    }
  }

  /** Set an image shown after the radio button, before the text.
   * @param image String File name of the path file.
   * @param alt String Alternative text
   */
  public void setImage(String image, String alt) {
    // Each call replaces any earlier image, built with this component's context, request and
    // response.
    this.img = new WSHtmlImage(context, request, response, image, alt);
  }

  public void printHtml(PrintWriter out) {
    super.printHtml(out);
    if (img != null) {
      out.print("&nbsp;&nbsp;");
      img.printHtml(out);
    }
    // Null text ends output after the input and image; blank text passes this check but prints
    // nothing more because id is null.
    if (text == null) {
      return;
    }
    if (id != null) {
      out.print("<label for='" + id + "'><nobr>");
      if (style != null) {
        out.print("<font class='" + style + "'>");
        out.print(escapeHtml(text));
        out.print("</font>");
      }
      else {
        out.print(escapeHtml(text));
      }
      // The trailing spaces separate this button from the next one placed on the same line.
      out.print("</nobr></label>&nbsp;&nbsp;");
    }
  }

}
