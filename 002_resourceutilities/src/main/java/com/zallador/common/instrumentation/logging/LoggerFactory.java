package com.zallador.common.instrumentation.logging;

/**
 * Hands out the loggers of the instrumentation layer by name.
 */
public class LoggerFactory
{
  public static Logger getLogger(String name)
  {
    // Each call makes a new wrapper, but wrappers of one name write to the same java.util.logging
    // logger.
    return new Logger(name);
  }
}
