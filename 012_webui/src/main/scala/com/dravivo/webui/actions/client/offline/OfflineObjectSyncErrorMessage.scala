package com.dravivo.webui.actions.client.offline

/**
 * Failure keyed by a String id rather than an IDravivoIdentifier.
 */
final case class OfflineObjectSyncErrorMessage(id: String, reason: String) extends SyncFailure {
  override def getReason: String = reason
}
