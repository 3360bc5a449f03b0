// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.container.xml;

import java.util.HashMap;
import java.util.Map;

public class InitParams {
  private final Map<String, ValueParam> valueParams = new HashMap<>();

  /** The value param of that name, null when it is absent. */
  public ValueParam getValueParam(String name) {
    return valueParams.get(name);
  }

  public void addParameter(ValueParam valueParam) {
    valueParams.put(valueParam.getName(), valueParam);
  }
}
