package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.wssdk.WSRuntimeException;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class WSServletUtils {

  /**
   * Get a parameter from an HTTP servlet request as an int.  If parameter is not an int or does not exist then an exception is thrown.
   *
   * @param request   HTTP servlet request object for info page.
   * @param parameter String name of parameter.
   * @return int value of parameter.
   */
  public static int getRequiredIntParameter(HttpServletRequest request, String parameter) {
    String value = getRequiredParameter(request, parameter);
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new WSRuntimeException("Parameter " + parameter + " is expected to be an integer but is not.  This may be " +
              "due to a corrupt query string or form submission.", e);
    }
  }

  /**
   * Get a parameter from an HTTP servlet request as an int.  If parameter is not an int or does not exist then -1 is returned.
   *
   * @param request   HTTP servlet request object for info page.
   * @param parameter String name of parameter.
   * @return int value of parameter.
   */
  public static int getIntParameter(HttpServletRequest request, String parameter) {
    String value = request.getParameter(parameter);
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
    	
      return -1;
    }
  }

  /**
   * Get a String parameter from an HTTP servlet request.  If parameter does not exist then an exception is thrown.
   *
   * @param request   HTTP servlet request object for info page.
   * @param parameter String name of parameter.
   * @return String value of parameter.
   */
  public static String getRequiredParameter(HttpServletRequest request, String parameter) {
    String value = request.getParameter(parameter);
    if (value == null) {
      throw new WSRuntimeException("Expected parameter " + parameter + " is missing.  This may be due to a corrupt query string " +
              "or form submission.");
    }
    return value;
  }

  /**
   * Get all values of a parameter from an HTTP servlet request.  If parameter does not exist then an exception is thrown.
   *
   * @param request   HTTP servlet request object for info page.
   * @param parameter String name of parameter.
   * @return String values of parameter.
   */
  public static String[] getRequiredParameters(HttpServletRequest request, String parameter) {
    String[] values = request.getParameterValues(parameter);
    if (values == null || values.length < 1) {
      throw new WSRuntimeException("Expected parameter " + parameter + " is missing.  This may be due to a corrupt query string " +
              "or form submission.");
    }

    return values;
  }

  /**
   * Get the file associated with a particular attribute or parameter name that is denoted as multipart.
   * If no file can be read using the file name from either the attribute/parameter name specified then null is returned.
   * By default the method removes the attribute from the http servlet request object.
   *
   * @param request  HTTP servlet request object for info page.
   * @param attrName String name of the attribute or parameter to get the file for.
   * @return File object if request has a multi-part file associated with the parameter.
   */
  public static File getMultipartFile(HttpServletRequest request, String attrName) {
    return getMultipartFile(request, attrName, true);
  }


  /**
   * Get the file associated with a particular attribute or parameter name that is denoted as multipart.
   * If no file can be read using the file name from either the attribute/parameter name specified then null is returned.
   *
   * @param request           HTTP servlet request object for info page.
   * @param attrName          String name of the attribute or parameter to get the file for.
   * @param removeFromRequest Flag indicating if the attribute should be removed from the request object.
   * @return File object if request has a multi-part file associated with the parameter.
   */
  public static File getMultipartFile(HttpServletRequest request, String attrName, boolean removeFromRequest) {
    String filePath = (String) request.getSession().getAttribute(attrName);
    // Removal happens before the checks, so the attribute is gone even when null is returned for a
    // missing or unreadable file.
    if (removeFromRequest) {
      removeMultipartFile(request, attrName);
    }

    if (filePath == null) {
      return null;
    }
    File file = new File(filePath);
    if (!file.canRead()) {
      return null;
    }

    return file;
  }

  /**
   * Remove an attribute of a given name that is denoted as multipart from the request.
   *
   * @param request  HTTP servlet request object for info page.
   * @param attrName String name of the attribute or parameter to get the file for.
   */
  public static void removeMultipartFile(HttpServletRequest request, String attrName) {
    request.getSession().removeAttribute(attrName);
  }

  /**
   * With no value or one value this returns getParameter, which is null when the parameter is
   * absent. With several values they are joined by CollectionUtils.arrayToCsv.
   */
  public static String getParameterValues(HttpServletRequest request, String attrName)
  {
    String ret;

    String[] values = request.getParameterValues(attrName);
    if (values == null || values.length <= 1)
    {
        ret = request.getParameter(attrName);
    }
    else
    {
        ret = CollectionUtils.arrayToCsv(values);
    }

    return ret;
  }
}
