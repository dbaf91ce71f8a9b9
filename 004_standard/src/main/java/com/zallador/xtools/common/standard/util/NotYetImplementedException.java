/*
 * Unchecked subtype of UnsupportedOperationException with an optional message and no added state.
 */
package com.zallador.xtools.common.standard.util;

public class NotYetImplementedException extends UnsupportedOperationException {
  public NotYetImplementedException() {
    super();
  }

  public NotYetImplementedException(String msg) {
    super(msg);
  }
}
