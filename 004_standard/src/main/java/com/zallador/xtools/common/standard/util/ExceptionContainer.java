/*
 * Contract for exceptions that carry another Throwable, so callers can fetch it, test it or filter
 * it by class, or rethrow it.
 */
package com.zallador.xtools.common.standard.util;

public interface ExceptionContainer {
  public Throwable getContainedException();
  public boolean containsException();
  public void throwContainedException() throws Throwable;
  public Throwable getContainedExceptionOfType(Class c);
  public boolean isContainedExceptionOfType(Class c);
}
