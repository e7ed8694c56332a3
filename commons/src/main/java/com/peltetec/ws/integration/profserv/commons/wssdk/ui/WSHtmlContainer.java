/*
 * Keeps an ordered list of child components and strings and prints them one after another, adding
 * no markup of its own. Helpers turn request parameters or given values into hidden inputs.
 * disable passes down to component children, and getFirstFocusable searches the children
 * depth-first.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSHtmlContainer extends WSHtmlComponent {

  private ArrayList comps;

  public WSHtmlContainer(WSContext context, HttpServletRequest request, HttpServletResponse response) {
    super(context, request, response);
  }

  public void add(Object comp) {
    // Null children are ignored rather than stored.
    if (comp == null) {
      return;
    }
    
    if(!(comp instanceof WSHtmlComponent) && !(comp instanceof String)) {
      throw new WSRuntimeException("unsupported child type: " + comp);
    }
    
    if (comps == null) {
      comps = new ArrayList();
    }
    comps.add(comp);
  }

  /**
   * List of WSHtmlComponent elements is expected.
   * @param objs - list of objects to add to current container
   */
  public void add(List objs) {
    // Unlike add(Object), this does not type-check the list's elements. A wrong type fails only
    // later, when printObject throws, and null elements are skipped at print time.
    if (comps == null) {
      comps = new ArrayList();
    }
    comps.addAll(objs);
  }

  public void disable() {
    // Disables the component children only; String children and the container itself are left as
    // they are.
    if (comps == null) {
      return;
    }
    for (Iterator iterator = comps.iterator(); iterator.hasNext();) {
      Object component = iterator.next();
      if (component instanceof WSHtmlComponent) {
        ((WSHtmlComponent) component).disable();
      }
    }
  }

  public void saveParam(String param){
    // Adds one hidden input per value, each HTML-escaped; no input is added when the parameter is
    // absent.
    String[] values = this.request.getParameterValues(param);

    for(int i=0; (values!=null) && i<values.length; ++i){
      add(new WSHtmlInputHidden(context, request, response, param,
        com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape.escapeHtml(values[i])));
    }
  }

  public void saveParam(String param, String value){
    add(new WSHtmlInputHidden(context, request, response, param,
      com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape.escapeHtml(value)));
  }

  /**
   * Saves an integer param as a hidden input.
   * @param param - name of the param
   * @param value - integer value
   */
  public void saveParam(String param, int value){
    // For example, 42 is stored as "42".
    saveParam(param, String.valueOf(value));
  }

  public void printHtml(PrintWriter out) {
    if (comps == null) {
      return;
    }

    for (int i = 0; i < comps.size(); ++i) {
      printObject(out, comps.get(i));
    }
  }

  /**
   * Depth-first: a focusable child is returned before its own children are searched, so [text,
   * container[A], B] yields A when A is focusable.
   */
  public WSFocusableComponent getFirstFocusable() {
    if (comps == null) {
      return null;
    }
    for (int i = 0; i < comps.size(); ++i) {
       Object comp = comps.get(i);
       if (comp instanceof WSFocusableComponent) {
         return (WSFocusableComponent) comp;
       }
       if (comp instanceof WSHtmlContainer) {
         WSFocusableComponent focusable = ((WSHtmlContainer) comp).getFirstFocusable();
         if (focusable != null) {
           return focusable;
         }
       }
    }
    return null;
  }
}
