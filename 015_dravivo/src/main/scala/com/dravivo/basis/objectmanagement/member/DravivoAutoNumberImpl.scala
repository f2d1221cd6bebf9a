/*
 * An auto-number member holds a java.lang.Long that callers can never assign, because setValue
 * always throws ReadOnlyAttributeException. An initial value can still be parsed from text. The
 * companion builds one from a meta primitive's name and optional virtual action name, and
 * copyWithMemberInit lets the base class clone it from new init data.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.core.objectmanagement.member.DravivoAutoNumber
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

object DravivoAutoNumberImpl {
  def fromMetaPrimitive(primitive: IMetaPrimitive): DravivoAutoNumberImpl = {
    new DravivoAutoNumberImpl(primitive.getName, Option(primitive.getVirtualActionName))
  }
}

class DravivoAutoNumberImpl(memberInit: MemberInit[java.lang.Long]) extends com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl[java.lang.Long](memberInit) with DravivoAutoNumber {

  def this(name: String, virtualActionName: Option[String] = None) = {
    this(new MemberInit[java.lang.Long](name, virtualActionName))
  }

  override def getValueFromString(stringValue: String): java.lang.Long = {
    // Null or empty text gives null rather than an error. Other text goes through toLong, so "42"
    // becomes 42 and "abc" throws NumberFormatException.
    Option(stringValue).filter(_.nonEmpty).map(s => java.lang.Long.valueOf(s.toLong)).orNull
  }

  override def parseInitialValueFromString(stringValue: String): Unit = {
    setInitialValue(getValueFromString(stringValue))
  }

  override def setValue(context: IContext, value: java.lang.Long, performValidation: Boolean): Unit = {
    throw new ReadOnlyAttributeException("Autonumber value can not be set manually.", metaPrimitive)
  }

  override protected def copyWithMemberInit(memberInit: MemberInit[java.lang.Long]) =
    new DravivoAutoNumberImpl(memberInit)

}
