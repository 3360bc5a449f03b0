// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.services.log;

import org.slf4j.LoggerFactory;

public class ExoLogger {
  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }
}
