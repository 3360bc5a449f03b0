// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.services.listener;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class ListenerService {
  private static final Log LOG = ExoLogger.getLogger(ListenerService.class);

  public void broadcast(String eventName, Object source, Object data) throws Exception {
    LOG.info("Broadcast event {} from {} with {}", eventName, source, data);
  }
}
