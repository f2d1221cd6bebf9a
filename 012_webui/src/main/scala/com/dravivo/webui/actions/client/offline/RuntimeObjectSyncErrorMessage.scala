/*
 * Records a failed object sync for an identifier with a ready-made text reason, which is returned
 * unchanged.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

final case class RuntimeObjectSyncErrorMessage(id: IDravivoIdentifier, reason: String) extends RuntimeObjectSyncFailure {
  override def getReason: String = reason
}
