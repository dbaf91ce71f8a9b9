package com.zallador.common.instrumentation.logging;

/**
 * The log levels of the instrumentation layer, each standing for a java.util.logging level.
 */
public final class Level
{
  public static final Level FINE = new Level(java.util.logging.Level.FINE);
  public static final Level SEVERE = new Level(java.util.logging.Level.SEVERE);

  /**
   * Package-private, so only code in this package, such as Logger, reads the java.util.logging
   * level.
   */
  final java.util.logging.Level julLevel;

  /**
   * Private, so FINE and SEVERE are the only instances.
   */
  private Level(java.util.logging.Level julLevel)
  {
    this.julLevel = julLevel;
  }
}
