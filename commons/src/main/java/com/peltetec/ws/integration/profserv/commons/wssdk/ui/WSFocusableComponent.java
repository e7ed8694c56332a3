/*
 * Contract for components that give the name of their first focusable element and accept the name
 * of the one after it.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

public interface WSFocusableComponent {
  public String getFirstFocusableName();
  public void setNextFocusableName(String name);
}
