package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * Keyed by IDravivoIdentifier, unlike IncomingChange's raw Long id.
 */
case class OutgoingChange(id: IDravivoIdentifier, members: Seq[OutgoingMemberUpdate])
