// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.social.core.identity.provider;

public class OrganizationIdentityProvider {
  public static final String NAME = "organization";
}
