/*
 * An unchecked counterpart of the checked wrapping exception. It keeps a PiggybackException that
 * holds the wrapped Throwable and forwards each ExceptionContainer method to it. Printing and
 * toString work the same way as in the checked version, with this class's name in the "no
 * contained Throwable" text. Code that cannot declare checked exceptions can therefore pass a
 * throwable up the stack, and callers can still unwrap it or rethrow it.
 */
package com.zallador.xtools.common.standard.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public  class PiggybackRuntimeException extends RuntimeException
       implements ExceptionContainer {
  /**
   * Holds only the wrapped throwable. This holder's own trace and text are never printed, because
   * the output uses getContainedException, which returns the wrapped value.
   */
  protected PiggybackException p;

  /**
   * Every constructor creates the holder, even when nothing is wrapped, so the forwarding methods
   * always have an object to call.
   */
  protected PiggybackRuntimeException() {
    super();
    p= new PiggybackException();
  }

  public PiggybackRuntimeException(Throwable t) {
    super();
    p = new PiggybackException(t);
  }

  public PiggybackRuntimeException(Throwable t, String message) {
    super(message);
    // The same message is given to both this exception and the holder.
    p = new PiggybackException(t, message);
  }

  public void printStackTrace() {
    super.printStackTrace(System.err);
    if (containsException()) {
    System.err.println("Contained Throwable:");
    getContainedException().printStackTrace();
    } else {
      System.err.println("There is no contained Throwable in this PiggybackRuntimeException.");

    }
  }

  public void printStackTrace(PrintStream s) {
    super.printStackTrace(s);
    if (containsException()) {
    s.println("Contained Throwable:");
    getContainedException().printStackTrace(s);
    } else {
      s.println("There is no contained Throwable in this PiggybackRuntimeException.");

    }
  }

  public void printStackTrace(PrintWriter s) {
    super.printStackTrace(s);
    if (containsException()) {
    s.println("Contained Throwable:");
    getContainedException().printStackTrace(s);
    } else {
      s.println("There is no contained Throwable in this PiggybackRuntimeException.");

    }
  }

  public String toString() {
    String toStringResultString = super.toString();
    if (containsException()) {
      toStringResultString += " contains " +getContainedException().toString();
    } else {
      toStringResultString += " without contained Throwable.";
    }
    return toStringResultString;
  }

  public Throwable getContainedException() {
    return p.getContainedException();
  }

  public boolean containsException() {
    return p.containsException();
  }

  /**
   * Rethrows the wrapped throwable unchanged, whether it is checked or unchecked. With nothing
   * wrapped, it returns normally.
   */
  public void throwContainedException() throws Throwable {
    p.throwContainedException();
  }

  public Throwable getContainedExceptionOfType(Class c) {
    return p.getContainedExceptionOfType(c);
  }

  public boolean isContainedExceptionOfType(Class c) {
    return p.isContainedExceptionOfType(c);
  }
}
