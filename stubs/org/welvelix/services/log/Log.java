// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
// It hands on to SLF4J: {} placeholders, and a trailing exception whose stack trace is printed.
package org.welvelix.services.log;

import org.slf4j.Logger;

public class Log {
  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void debug(String format, Object... arguments) {
    logger.debug(format, arguments);
  }

  public void info(String format, Object... arguments) {
    logger.info(format, arguments);
  }

  public void warn(String format, Object... arguments) {
    logger.warn(format, arguments);
  }

  public void error(String format, Object... arguments) {
    logger.error(format, arguments);
  }
}
