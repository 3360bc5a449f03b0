// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.container.xml;

public class ValueParam {
  private final String name;
  private final String value;

  public ValueParam(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
