/*
 * Unchecked exception that only carries the cause passed to its constructor.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSRuntimeException;

public class WSCanceledByUserException extends WSRuntimeException {
  public WSCanceledByUserException(Throwable t) {
    super(t);
  }
}
