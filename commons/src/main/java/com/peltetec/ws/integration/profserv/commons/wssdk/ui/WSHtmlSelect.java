package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is simple way of generating HTML &lt;SELECT&gt; options.
 *
 */
public class WSHtmlSelect extends WSHtmlComponent
    implements WSFocusableComponent {

  private String name;
  private boolean isMultiple, hasNullValue;
  /**
   * Holds String[]{label, value} pairs in display order.
   */
  private List values;
  private String initialValue;
  private String defaultOptionName;

  /** Creates a WorldServer select HTML tag. The name will be used both for
   * the name attribute and for handling doSubmit().
   * @param context WSContext The session context for access WoldServer functionality.
   * @param request HttpServletRequest The servlet request, used for reading the servlet properties.
   * @param response HttpServletResponse The response for writing out HTML.
   * @param name String The name attribute for the select tag.
   * The doSumit() event will use this attribute.
   */
  public WSHtmlSelect(WSContext context,
                      HttpServletRequest request,
                      HttpServletResponse response, String name) {
    this(context, request, response, name, null);
  }

  /** Creates a WorldServer select HTML tag. The name will be used both for
   * the name attribute and for handling doSubmit().
   * @param context WSContext The session context for access WoldServer functionality.
   * @param request HttpServletRequest The servlet request, used for reading the servlet properties.
   * @param response HttpServletResponse The response for writing out HTML.
   * @param name String The name attribute for the select tag.
   * The doSumit() event will use this attribute.
   * @param initialValue int The initial value that will show up in the options.
   */
  public WSHtmlSelect(WSContext context,
                      HttpServletRequest request,
                      HttpServletResponse response, String name,
                      int initialValue) {
    this(context, request, response, name, String.valueOf(initialValue));
  }

  /** Creates a WorldServer select HTML tag. The name will be used both for
   * the name attribute and for handling doSubmit().
   * @param context WSContext The session context for access WoldServer functionality.
   * @param request HttpServletRequest The servlet request, used for reading the servlet properties.
   * @param response HttpServletResponse The response for writing out HTML.
   * @param name String The name attribute for the select tag.
   * The doSumit() event will use this attribute.
   * @param initialValue String The initial value that will show up in the options.
   */
  public WSHtmlSelect(WSContext context,
                      HttpServletRequest request,
                      HttpServletResponse response, String name,
                      String initialValue) {
    super(context, request, response);
    this.name = name;
    // A non-null initial value overrides the posted value when choosing the selected option.
    this.initialValue = initialValue;
    values = new ArrayList();
  }

  /**
   * Removes an options from the valid options list.
   *
   * @param option String[]
   */
  public void removeOption(String[] option) {
    // Arrays compare by identity, so only the same String[] instance held in the list is removed,
    // not one with equal contents.
    this.values.remove(option);
  }


  /**
   * Removes an array of options from the select item.
   *
   * @param options List
   */
  public void removeOptions(List<String[]> options) {
    // Same identity rule: only the array instances held in the list are removed.
    this.values.removeAll(options);
  }

  /**
   * Removes all options.
   */
  public void resetOptions() {
    values.clear();
  }


  /**
   * Reset the valid options to be the ones provided. For example, some rt
   * languages are null. If you want to make sure the null languages don't
   * show up in the WebSite list use the method.
   *
   * @param values List
   */
  public void resetOptions(List<String[]> values) {
    // Clears first. The arrays in the given list are stored as they are, not copied.
    resetOptions();
    this.values.addAll(values);
  }

  /** Sets if this select box has an option with null.
   * @param hasNullValue boolean If this select tag has a null option.
   */
  public void setHasNullValue(boolean hasNullValue) {
    // The null option posts the value -1.
    this.hasNullValue = hasNullValue;
  }

  /**
   * Sets the default text that the user will see for the default null
   * option. It is only shown if hasNullValue is true.
   *
   * @param defaultOptionName String Text that the option will display
   * for the null value.
   */
  public void setDefaulOptionName(String defaultOptionName) {
    // Ignored unless hasNullValue is true. Blank text shows an empty option.
    this.defaultOptionName = defaultOptionName;
  }

  public void setInitialValue(String initialValue) {
    this.initialValue = initialValue;
  }

  /**
   * Sets the value or option that is selected when the object or page loads.
   *
   * @param initialValue int
   */
  public void setInitialValue(int initialValue) {
    setInitialValue(String.valueOf(initialValue));
  }

  /** Adds another Name, Value pair.
   * @param name String The name that the user will see in the HTML &lt;OPTION&gt;.
   * @param value int The value the &ltSELECT&gt; will default to.
   */
  public void addOption(String name, int value) {
    addOption(name, String.valueOf(value));
  }

  /** Adds another Name, Value pair.
   * @param name String The name that the user will see in the HTML &lt;OPTION&gt;.
   * @param value String The value the &ltSELECT&gt; will default to.
   */
  public void addOption(String name, String value) {
    // Options print in the order added. Duplicate values are all marked selected when they match.
    String[] option = new String[] {
        name,
        value
    };
    this.values.add(option);
  }

  /**
   * Sets the onChange() javascipt method like doSubmit(this.name).
   *
   * @param doSubmit boolean If true sets the onChange() like:
   * this.onChange="doSubmit('this.name')"
   */
  public void setDoSubmit(boolean doSubmit) {
    // false leaves an empty onchange handler.
    setAttribute("onchange", doSubmit ? getSubmitUrl(name) : "");
  }

  /** Makes the SELECT tag multiselect or no.
   * @param isMultiple If the select tag should support multiselect.
   */
  public void setMultiple(boolean isMultiple) {
    this.isMultiple = isMultiple;
  }

  /* -----------------------------------------------------------------------
   * Focusable interface.
   * -----------------------------------------------------------------------*/

  public String getFirstFocusableName() {
    return name;
  }

  //Does nothing.
  public void setNextFocusableName(String nextName) {}

  /* -----------------------------------------------------------------------
   * Overwritten html print method.
   * -----------------------------------------------------------------------*/

  public void printHtml(PrintWriter out) {
    out.print("<select name='" + name + "' " + (isMultiple ? "multiple" : ""));
    printAttributes(out);
    out.println(">");
    if (hasNullValue) {
      // The null option is never marked selected. A single select shows it by default when no
      // other option is selected.
      out.print("  <option value='-1'>");
      if (defaultOptionName != null && !defaultOptionName.trim().equals("")) {
        out.print(escapeHtml(defaultOptionName));
      }
      out.println("</option>");
    }
    for (int i = 0; i < values.size(); i++) {
      String[] pair = (String[]) values.get(i);
      // The value in pair[1] must not be null, since equals is called on it.
      out.print("  <option value='" + escapeHtml(pair[1]) + "' ");
      // With no initial value, the posted value is reselected. getParameter gives only the first
      // value, so a multiple select restores one option.
      if (initialValue == null) {
        if (pair[1].equals(request.getParameter(name)))
          out.print("selected");
      }
      else if (pair[1].equals(initialValue)) {
        out.print("selected");
      }
      out.print(">");
      out.print(escapeHtml(pair[0]));
      out.println("</option>");
    }
    out.println("</select>");
  }
}
