/*
 * Adds a helper that writes the given storage service to the logger's info output.
 */
package com.dravivo.basis.component.internal

import com.dravivo.logging.ILogNode
import com.dravivo.storage.StorageService

private[internal] trait ConfigurationLogger {

  def logConfiguration(logger: ILogNode, storageService: StorageService) {
    logger.info(s"Storage service: $storageService")
  }
}
