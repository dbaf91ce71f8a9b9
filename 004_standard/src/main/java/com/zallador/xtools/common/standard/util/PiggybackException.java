/*
 * A checked exception that keeps a wrapped Throwable in its own field rather than in the standard
 * cause. Printing and toString print the wrapped throwable's trace and text after its own. The
 * wrapped value may be null, and the query, type-test and rethrow methods all read that single
 * field.
 */
package com.zallador.xtools.common.standard.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public  class PiggybackException extends Exception implements ExceptionContainer {
  protected Throwable t;

  /**
   * Protected form that wraps nothing, so containsException reports false.
   */
  protected PiggybackException() {
    t = null;
  }

  public PiggybackException(Throwable t) {
    super();
    this.t = t;
  }

  public PiggybackException(Throwable t, String message) {
    super(message);
    this.t = t;
  }

  /**
   * The outer trace goes to System.err, and the wrapped throwable prints itself with its own
   * no-argument printStackTrace.
   */
  public void printStackTrace() {
    super.printStackTrace(System.err);
    if (containsException()) {
    System.err.println("Contained Throwable:");
    getContainedException().printStackTrace();
    } else {
      System.err.println("There is no contained Throwable in this PiggybackException.");

    }
  }

  public void printStackTrace(PrintStream s) {
    super.printStackTrace(s);
    if (containsException()) {
    s.println("Contained Throwable:");
    getContainedException().printStackTrace(s);
    } else {
      s.println("There is no contained Throwable in this PiggybackException.");

    }
  }

  public void printStackTrace(PrintWriter s) {
    super.printStackTrace(s);
    if (containsException()) {
    s.println("Contained Throwable:");
    getContainedException().printStackTrace(s);
    } else {
      s.println("There is no contained Throwable in this PiggybackException.");

    }
  }

  /**
   * For example, wrapping an IOException that has no message appends " contains
   * java.io.IOException" to the outer toString.
   */
  public String toString() {
    String toStringResultString = super.toString();
    if (containsException()) {
    toStringResultString +=
      " contains " +
      getContainedException().toString();
    } else {
      toStringResultString += " without contained Throwable.";
    }
    return toStringResultString;
  }

  public Throwable getContainedException() {
    return t;
  }

  public boolean containsException() {
    return t != null;
  }

  /**
   * Returns normally when nothing is wrapped, so callers cannot count on an exception from this
   * call.
   */
  public void throwContainedException() throws Throwable {
    if (t != null) {
      throw t;
    }
  }

  public Throwable getContainedExceptionOfType(Class c) {
    if (isContainedExceptionOfType(c)) {
      return t;
    }
    return null;
  }

  /**
   * isInstance is false for null, so with nothing wrapped this returns false and
   * getContainedExceptionOfType returns null.
   */
  public boolean isContainedExceptionOfType(Class c) {
    return c.isInstance(t);
  }
}
