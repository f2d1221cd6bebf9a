/*
 * Describes a failed offline synchronization: a reason, an optional exception and, for runtime
 * objects, an identifier.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

trait SyncFailure {

  def getReason: String

  def getCause: Option[Exception] = None

}

trait RuntimeObjectSyncFailure extends SyncFailure {
  val id: IDravivoIdentifier
}
