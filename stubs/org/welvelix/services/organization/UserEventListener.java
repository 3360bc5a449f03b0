// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.services.organization;

public abstract class UserEventListener {
  public void postSave(User user, boolean isNew) throws Exception {
  }

  public void postSetEnabled(User user) throws Exception {
  }
}
