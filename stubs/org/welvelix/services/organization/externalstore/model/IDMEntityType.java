// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.services.organization.externalstore.model;

public enum IDMEntityType {
  USER
}
