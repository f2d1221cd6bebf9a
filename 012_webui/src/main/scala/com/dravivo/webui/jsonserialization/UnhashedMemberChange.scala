/*
 * A member change carrying only an optional new value, without a hash.
 */
package com.dravivo.webui.jsonserialization

final case class UnhashedMemberChange(value: Option[String]) extends MemberChange
