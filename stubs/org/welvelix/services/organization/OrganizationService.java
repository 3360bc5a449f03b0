// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
// Saving a user, or changing its enabled status, calls the registered listeners in the caller's thread.
package org.welvelix.services.organization;

import java.util.ArrayList;
import java.util.List;

public class OrganizationService {
  private final List<UserEventListener> listeners = new ArrayList<>();

  public void addListenerPlugin(UserEventListener listener) {
    listeners.add(listener);
  }

  public void saveUser(User user, boolean isNew) throws Exception {
    for (UserEventListener listener : listeners) {
      listener.postSave(user, isNew);
    }
  }

  public void setUserEnabled(User user, boolean enabled) throws Exception {
    user.setEnabled(enabled);
    for (UserEventListener listener : listeners) {
      listener.postSetEnabled(user);
    }
  }
}
