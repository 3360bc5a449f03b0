/*
 * Reacts to user save and enable-status events by fetching the directory service from the current
 * container and pushing the change to the LDAP or AD server. Both handlers skip the user named
 * root and do nothing while the service reports its feature as disabled. Saves are pushed only
 * when the service decides the entry must change.
 */
package org.welvelix.writeinldap.listeners;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.Asynchronous;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserEventListener;
import org.welvelix.writeinldap.services.ActiveDirectoryService;

@Asynchronous
public class UpdateUserEventListener extends UserEventListener {
  private static final Log    LOG     = ExoLogger.getLogger(UpdateUserEventListener.class);

  @Override
  public void postSave(User user, boolean isNew) throws Exception {
    ExoContainer pcontainer = ExoContainerContext.getCurrentContainer();
    ActiveDirectoryService adService = (ActiveDirectoryService) pcontainer.getComponentInstanceOfType(ActiveDirectoryService.class);

    // never call ad for root
    if (adService.isFeatureEnabled() && !user.getUserName().equals("root") && adService.mustBeUpdated(user, isNew)) {
      LOG.info("User {} is modified from AD, push the modification", user.getUserName());
      adService.saveModification(user);
    }
  }

  @Override
  public void postSetEnabled(User user) throws Exception {
    ExoContainer pcontainer = ExoContainerContext.getCurrentContainer();
    ActiveDirectoryService adService = (ActiveDirectoryService) pcontainer.getComponentInstanceOfType(ActiveDirectoryService.class);

    if (adService.isFeatureEnabled() && !user.getUserName().equals("root")) {
      LOG.info("Status change for user {}, push the modification", user.getUserName());
      // Unlike saves, status changes skip any mustBeUpdated check, and the service itself compares
      // the stored flag before writing.
      adService.setEnabled(user);
    }
  }

}
