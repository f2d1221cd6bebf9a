package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember
import spray.json._

/**
  * Value update for an object member, to be sent to the client.
  *
  * @param member the object member
  * @param value the value to be sent to the client, or None if this update
  *              only contains a hash change
  * @param hash the new hash to be sent to the client, or None if there is no new hash
  */
case class OutgoingValueUpdate(
    member: IDravivoObjectMember[_],
    value: Option[JsValue],
    hash: Option[String]
) extends OutgoingMemberUpdate
