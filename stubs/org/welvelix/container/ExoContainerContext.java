// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.container;

public class ExoContainerContext {
  private static ExoContainer currentContainer;

  public static ExoContainer getCurrentContainer() {
    return currentContainer;
  }

  public static void setCurrentContainer(ExoContainer container) {
    currentContainer = container;
  }
}
