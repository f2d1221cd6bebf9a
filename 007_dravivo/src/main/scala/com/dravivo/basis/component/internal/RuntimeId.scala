/*
 * Aliases UUID as RuntimeId and converts it implicitly to its string form.
 */
package com.dravivo.basis.component.internal

import java.util.UUID

object RuntimeId {
  type RuntimeId = UUID
  implicit def runtimeIdToSting(serverId: RuntimeId): String = serverId.toString
}
