/*
 * Names the log node that offline synchronization failures are written to.
 */
package com.dravivo.webui.actions.client.offline.internal

object OfflineConstants {
  val LOGGER_NODE_NAME = "Offline"
}
