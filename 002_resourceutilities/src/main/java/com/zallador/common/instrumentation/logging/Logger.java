/*
 * Wraps the java.util.logging logger registered under a name and forwards each call to it:
 * isLoggable maps the layer's Level to its JUL level, the fine and severe variants log at a fixed
 * JUL level with optional source class, source method and message parameters, and throwing records
 * an exception leaving a method.
 */
package com.zallador.common.instrumentation.logging;

/**
 * A named logger of the instrumentation layer, writing through java.util.logging.
 */
public class Logger
{
  private final java.util.logging.Logger logger;

  /**
   * Package-private, so code outside this package gets instances through LoggerFactory; getLogger
   * hands back the one JUL logger kept under that name.
   */
  Logger(String name)
  {
    this.logger = java.util.logging.Logger.getLogger(name);
  }

  public boolean isLoggable(Level level)
  {
    return logger.isLoggable(level.julLevel);
  }

  public void fine(String msg)
  {
    logger.fine(msg);
  }

  public void fine(String sourceClass, String sourceMethod, String msg)
  {
    logger.logp(java.util.logging.Level.FINE, sourceClass, sourceMethod, msg);
  }

  public void fine(String sourceClass, String sourceMethod, String msg, Object[] params)
  {
    logger.logp(java.util.logging.Level.FINE, sourceClass, sourceMethod, msg, params);
  }

  public void severe(String sourceClass, String sourceMethod, String msg, Object[] params)
  {
    logger.logp(java.util.logging.Level.SEVERE, sourceClass, sourceMethod, msg, params);
  }

  public void throwing(String sourceClass, String sourceMethod, Throwable thrown)
  {
    logger.throwing(sourceClass, sourceMethod, thrown);
  }
}
