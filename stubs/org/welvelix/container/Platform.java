// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
// The platform's start: it registers the platform services, loads the plug-in's conf/portal/configuration.xml
// and applies one user event given on the command line.
package org.welvelix.container;

import java.io.InputStream;

import org.welvelix.commons.api.settings.ExoFeatureService;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.externalstore.IDMExternalStoreImportService;
import org.welvelix.social.core.manager.IdentityManager;

public class Platform {
  public static ExoContainer start() throws Exception {
    ExoContainer container = new ExoContainer();
    container.registerComponentInstance(new ExoFeatureService());
    container.registerComponentInstance(new IDMExternalStoreImportService());
    container.registerComponentInstance(new ListenerService());
    container.registerComponentInstance(new IdentityManager());
    container.registerComponentInstance(new OrganizationService());
    try (InputStream configuration = Platform.class.getResourceAsStream("/conf/portal/configuration.xml")) {
      container.load(configuration);
    }
    ExoContainerContext.setCurrentContainer(container);
    return container;
  }

  public static void main(String[] args) throws Exception {
    OrganizationService organizationService = (OrganizationService) start().getComponentInstanceOfType(OrganizationService.class);
    User user = new User(args[1]);
    switch (args[0]) {
    case "save" -> {
      user.setFirstName(args[2]);
      user.setLastName(args[3]);
      user.setEmail(args[4]);
      user.setPassword(args.length > 5 ? args[5] : null);
      organizationService.saveUser(user, false);
    }
    case "enable", "disable" -> organizationService.setUserEnabled(user, args[0].equals("enable"));
    default -> throw new IllegalArgumentException("usage: save <userName> <firstName> <lastName> <email> [password] | enable <userName> | disable <userName>");
    }
  }
}
