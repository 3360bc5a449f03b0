// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.services.organization.externalstore;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.externalstore.model.IDMEntityType;

public class IDMExternalStoreImportService {
  private static final Log LOG = ExoLogger.getLogger(IDMExternalStoreImportService.class);

  public void importEntityToInternalStore(IDMEntityType entityType, String entityId, boolean updated, boolean waitTillEnd) throws Exception {
    LOG.info("Import {} {} to the internal store (updated={}, waitTillEnd={})", entityType, entityId, updated, waitTillEnd);
  }
}
