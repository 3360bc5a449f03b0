// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.social.core.identity.model;

public class Identity {
  private final Profile profile = new Profile();

  public Profile getProfile() {
    return profile;
  }
}
