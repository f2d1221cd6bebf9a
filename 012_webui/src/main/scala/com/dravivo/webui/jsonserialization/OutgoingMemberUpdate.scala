package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

/**
  * Update for an object member, to be sent to the client.
  */
trait OutgoingMemberUpdate {
  /**
   * Implemented by case class parameters in each update type.
   */
  val member: IDravivoObjectMember[_]
  val hash: Option[String]
}
