package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

/**
  * Hash update for an object member, to be sent to the client.
  *
  * @param member the object member
  * @param hash the new hash to be sent to the client, or None if there is no new hash
  */
case class OutgoingHashUpdate(
    member: IDravivoObjectMember[_],
    hash: Option[String]
) extends OutgoingMemberUpdate
