/*
 * Base for the HTML UI classes. It keeps the context, request and response they render with,
 * builds a link back to the current page and looks up localized strings. Subclasses add the
 * rendering, and dumpHtml writes a finished component to a response.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class WSHtmlBase {

  private Object associatedObject = null;

  protected final Category log = Category.getInstance(getClass().getName());

  private String invoker;

  protected HttpServletRequest request;
  protected HttpServletResponse response;
  protected WSContext context;

  private WSStringDictionary dict;

  protected WSHtmlBase(WSContext context, HttpServletRequest request, HttpServletResponse response) {
    this.context = context;
    this.request = request;
    this.response = response;
  }

  public Object getAssociatedObject() {
    return associatedObject;
  }

  public void setAssociatedObject(Object associatedObject) {
    this.associatedObject = associatedObject;
  }

  /**
   * Computed once and cached as the last path segment, "?" and the query string, then randomized.
   * URI "/app/page.jsp" with query "a=1" gives "page.jsp?a=1" before randomizing, and no query
   * leaves a trailing "?".
   */
  public String getInvoker() {
    if (invoker != null) {
      return invoker;
    }

    invoker = request.getRequestURI();
    int lastSlash = invoker.lastIndexOf("/");
    if (lastSlash >= 0) {
      invoker = invoker.substring(lastSlash + 1);
    }
    invoker = invoker + "?" + (request.getQueryString() == null ? "" : request.getQueryString());
    invoker = WSUIUtils.randomizeLink(invoker);
    return invoker;
  }

  /**
   * Builds a new dictionary for the context's user on every call and keeps only the latest one in
   * dict.
   */
  public synchronized WSStringDictionary getStringDictionary() {
    dict = new WSStringDictionary(context.getUser(), context);
    return dict;
  }

  public String getString(String token) {
    return getString(token, (Object[]) null);
  }

  /**
   * A single argument, even null, is wrapped in an array, so this path always uses the formatted
   * lookup.
   */
  public String getString(String token, Object argument) {
    return getString(token, new Object[] {argument});
  }

  public String getFormattedString(String token, Object[] args) {
    return getString(token, args);
  }

  public String getString(String token, Object[] args) {
    String ret = null;
    if(args == null) {
      ret = getStringDictionary().getString(token);
    } else {
      ret = getStringDictionary().getFormattedString(token, args);
    }
    // A result that just echoes the token, contains "noDisplay." or begins with "." becomes an
    // empty string.
    if(ret.equals(token) || ret.contains("noDisplay.") || ret.startsWith(".")) {
      ret = "";
    }
    return ret;
  }



  /**
   * Prints the component to the writer of the given response.
   */
  public static void dumpHtml(WSHtmlComponent comp, HttpServletResponse passedResponse) throws IOException {
    // Does not flush or close the response writer.
    comp.printHtml(passedResponse.getWriter());
  }
}
