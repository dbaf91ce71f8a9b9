/*
 * Checked exception, with an optional message, that Condition's timed waits throw at their
 * deadline.
 */
package com.zallador.xtools.common.standard.util;

public class TimeoutException extends Exception {
  public TimeoutException(String s) {
    super(s);
  }

  public TimeoutException() {
    this(null);
  }
}
