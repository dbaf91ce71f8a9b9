package com.zallador.common.instrumentation.logging;

/**
 * Helpers for naming loggers.
 */
public class LoggerUtil
{
  /**
   * Returns the fully qualified name of the class whose code calls this method.
   */
  public static String getThisClassName()
  {
    // Frame 0 is this method itself, so frame 1 is its caller.
    return new Throwable().getStackTrace()[1].getClassName();
  }
}
