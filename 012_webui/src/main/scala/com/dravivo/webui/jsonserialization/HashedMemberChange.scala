/*
 * Member change that carries a possibly absent value plus its hash.
 */
package com.dravivo.webui.jsonserialization

final case class HashedMemberChange(value: Option[String], hash: String) extends MemberChange
