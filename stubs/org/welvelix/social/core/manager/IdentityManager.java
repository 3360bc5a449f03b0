// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
// It keeps one identity per provider and user.
package org.welvelix.social.core.manager;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.social.core.identity.model.Identity;

public class IdentityManager {
  private final Map<String, Identity> identities = new HashMap<>();

  public Identity getOrCreateIdentity(String providerId, String remoteId) {
    return identities.computeIfAbsent(providerId + ":" + remoteId, key -> new Identity());
  }
}
