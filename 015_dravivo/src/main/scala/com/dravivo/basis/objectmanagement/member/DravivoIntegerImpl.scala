/*
 * Integer-typed object member: it is built from a meta primitive's name and optional virtual
 * action name, converts text to a boxed Integer, and narrows whatever Number the superclass stores
 * to an Integer on read. Null and empty text both become null rather than failing, while
 * non-numeric text throws from toInt.
 */
package com.dravivo.basis.objectmanagement.member

import java.{lang => javalang}

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.core.objectmanagement.member.DravivoInteger
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

object DravivoIntegerImpl {
  def fromMetaPrimitive(primitive: IMetaPrimitive): DravivoIntegerImpl = {
    // Option turns a null virtual action name into None.
    new DravivoIntegerImpl(primitive.getName, Option(primitive.getVirtualActionName))
  }
}

class DravivoIntegerImpl(memberInit: MemberInit[javalang.Integer]) extends DravivoObjectMemberImpl[javalang.Integer](memberInit) with DravivoInteger {

  def this(name: String, virtualActionName: Option[String] = None) = {
    this(new MemberInit[javalang.Integer](name, virtualActionName))
  }

  /**
   * A stored Long 7 reads back as Integer 7, and a null stored value stays null.
   */
  override def getValue(context: IContext): javalang.Integer = {
    // The stored value may be any numeric type, so normalise it to an Integer
    Option[Number](super.getValue(context)).map[javalang.Integer](_.intValue).orNull
  }

  override def getValueFromString(stringValue: String): javalang.Integer = {
    // "42" gives 42, "" and null give null, and toInt throws NumberFormatException on "4x".
    Option(stringValue).filter(_.nonEmpty).map(_.toInt).map(Int.box).orNull
  }

  override def parseInitialValueFromString(stringValue: String): Unit = {
    setInitialValue(getValueFromString(stringValue))
  }

  override protected def copyWithMemberInit(memberInit: MemberInit[javalang.Integer]): DravivoIntegerImpl = {
    // The copy stays a DravivoIntegerImpl.
    new DravivoIntegerImpl(memberInit = memberInit)
  }
}
