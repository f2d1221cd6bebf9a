/*
 * Long-typed object member that mirrors the Integer member but has no read-side override, so
 * values come back as the superclass returns them. Text parsing turns null or empty input into
 * null and otherwise uses toLong, which throws on non-numeric text.
 */
package com.dravivo.basis.objectmanagement.member

import java.{lang => javalang}

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.core.objectmanagement.member.DravivoLong
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

object DravivoLongImpl {
  def fromMetaPrimitive(primitive: IMetaPrimitive): DravivoLongImpl = {
    new DravivoLongImpl(primitive.getName, Option(primitive.getVirtualActionName))
  }
}

class DravivoLongImpl(memberInit: MemberInit[javalang.Long]) extends DravivoObjectMemberImpl[javalang.Long](memberInit) with DravivoLong {

  def this(name: String, virtualActionName: Option[String] = None) = {
    this(new MemberInit[javalang.Long](name, virtualActionName))
  }

  override def getValueFromString(stringValue: String): javalang.Long = {
    // "9000000000" becomes a boxed 9000000000L, which is beyond Int range.
    Option(stringValue).filter(_.nonEmpty).map(_.toLong).map(Long.box).orNull
  }

  override def parseInitialValueFromString(stringValue: String): Unit = {
    setInitialValue(getValueFromString(stringValue))
  }

  override protected def copyWithMemberInit(memberInit: MemberInit[javalang.Long]): DravivoLongImpl = {
    // The copy keeps the Long member type.
    new DravivoLongImpl(memberInit = memberInit)
  }
}
