package com.zallador.common.instrumentation.contract;

/**
 * Checks of what a method expects from its caller. They are enabled for a class when assertions are
 * enabled for it (java -ea).
 */
public class Precondition
{
  /**
   * check never consults this flag, so a check runs whenever it is called; test isEnabled first to
   * make it depend on -ea.
   */
  public static boolean isEnabled(Class c)
  {
    return c.desiredAssertionStatus();
  }

  /**
   * Throws IllegalArgumentException with the message when the condition does not hold.
   */
  public static void check(String message, boolean condition)
  {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
