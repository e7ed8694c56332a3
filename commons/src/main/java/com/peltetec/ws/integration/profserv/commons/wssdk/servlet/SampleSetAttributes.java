/*
 * Configures the base attribute servlet for tasks: four named attributes, none read-only or
 * required, and a due date that is both shown and required.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet;

import java.util.ArrayList;
import java.util.List;

public class SampleSetAttributes extends BaseSetAttributes {


  public AttributableType getAttributableType() {
    return AttributableType.TASK;
  }

  /**
   * A new list is built on every call, with the attribute names in this order.
   */
  public List getAttributeNames() {
    List attrs = new ArrayList();
    attrs.add("projectOwner");
    attrs.add("designer");
    attrs.add("printReadyOriginal");
    attrs.add("printReadyPDFPreview");

    return attrs;
  }

  /**
   * Empty lists mean no attribute is read-only and none is required.
   */
  public List getReadOnlyAttributes() {
    return new ArrayList();
  }

  public List getRequiredAttributes() {
    return new ArrayList();
  }

  public boolean showDueDate() {
    return true;
  }

  public boolean isDueDateRequired() {
    return true;
  }

  public String getCustomUIToken() {
    return "test";
  }

  public String getDescription() {
    return "Sample";
  }

  public String getName() {
    return "Sample";
  }

  public String getVersion() {
    return "1.0";
  }
}
