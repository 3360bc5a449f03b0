// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.social.core.identity.model;

import java.util.HashMap;
import java.util.Map;

public class Profile {
  private final Map<String, Object> properties = new HashMap<>();

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }
}
