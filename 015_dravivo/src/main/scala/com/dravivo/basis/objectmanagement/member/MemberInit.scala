/*
 * Carries every field a member needs to be built or copied, typed by its value T. The short
 * constructor gives a detached member with no owning object, null values and permissions, and
 * state UNCHANGED. Its value state is SET only if a virtual action name is given, otherwise
 * NOT_SET.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.{MemberValueState, MemberState}

case class MemberInit[T <: AnyRef](
  mxObject: DravivoObject,
  name: String,
  state: MemberState,
  memberValueState: MemberValueState,
  virtualActionName: Option[String],
  value: T,
  originalValue: T,
  canRead: java.lang.Boolean,
  canWrite: java.lang.Boolean
) {

  def this(name: String, virtualActionName: Option[String] = None) = this(
    mxObject = null,
    name = name,
    state = MemberState.UNCHANGED,
    memberValueState = if(virtualActionName.isEmpty) MemberValueState.NOT_SET else MemberValueState.SET,
    virtualActionName = virtualActionName,
    value = null.asInstanceOf[T],
    originalValue = null.asInstanceOf[T],
    canRead = null,
    canWrite = null
  )

}
