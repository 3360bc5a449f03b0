// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.commons.api.settings;

public class ExoFeatureService {
  // a feature is active unless the system property exo.feature.<name>.enabled is false
  public boolean isActiveFeature(String featureName) {
    return !"false".equals(System.getProperty("exo.feature." + featureName + ".enabled"));
  }
}
