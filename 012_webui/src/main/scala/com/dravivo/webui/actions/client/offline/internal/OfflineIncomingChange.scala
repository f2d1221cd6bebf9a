package com.dravivo.webui.actions.client.offline.internal

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * One object change of an offline sync; syncId identifies the change so a replayed request is not
 * applied twice. Member values are strings as the client sends them, references as guids.
 */
sealed trait OfflineIncomingChange {
  def syncId: String
  def members: Map[String, Option[String]]
}

/** A change of an object the runtime knows the id of. */
case class RuntimeObjectIncomingChange(id: IDravivoIdentifier, syncId: String, members: Map[String, Option[String]])
  extends OfflineIncomingChange

/** A change the client could not give a runtime id, e.g. an object it failed to create; id is the client's guid. */
case class OfflineObjectIncomingChange(id: String, syncId: String, objectType: String, members: Map[String, Option[String]])
  extends OfflineIncomingChange
