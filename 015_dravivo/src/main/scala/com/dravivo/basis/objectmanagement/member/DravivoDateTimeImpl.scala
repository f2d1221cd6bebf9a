/*
 * Holds a java.util.Date member whose text form is the epoch-millisecond count, so strings and
 * dates convert both ways through getValueFromString and parseValueToString. The localize flag is
 * only carried along: shouldLocalize returns it and copies keep it.
 */
package com.dravivo.basis.objectmanagement.member

import java.util.Date

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.core.objectmanagement.member.DravivoDateTime
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

class DravivoDateTimeImpl(memberInit: MemberInit[Date], localize: Boolean) extends DravivoObjectMemberImpl[Date](memberInit) with DravivoDateTime {

  def this(name: String, localize: Boolean, virtualActionName: Option[String] = None) = {
    this(new MemberInit[Date](name, virtualActionName), localize)
  }

  /**
   * The Long is epoch milliseconds, and this overload always asks for validation.
   */
  def setValue(context: IContext, value: Long): Unit = setValue(context, new Date(value), true)

  override def getValueFromString(stringValue: String): Date = {
    // "0" gives the epoch Date, "" or null give null, and non-numeric text makes toLong throw
    // NumberFormatException.
    Option(stringValue).filter(_.nonEmpty).map(v => new Date(v.toLong)).orNull
  }

  override def parseInitialValueFromString(stringValue: String): Unit = {
    setInitialValue(getValueFromString(stringValue))
  }

  override def parseValueToString(context: IContext): String = {
    // A Date of 1500 ms gives "1500"; a null value gives "", which getValueFromString maps back to
    // null.
    Option(getValue(context)).fold("")(_.getTime.toString)
  }

  override def shouldLocalize(): Boolean = localize

  override protected def copyWithMemberInit(memberInit: MemberInit[Date]): DravivoDateTimeImpl = {
    // The copy gets only a MemberInit, so localize is passed on from this instance.
    new DravivoDateTimeImpl(memberInit, localize)
  }
}

object DravivoDateTimeImpl {

  def fromMetaPrimitive(primitive: IMetaPrimitive): DravivoDateTimeImpl = {
    new DravivoDateTimeImpl(primitive.getName, primitive.shouldLocalizeDate, virtualActionName = Option(primitive.getVirtualActionName))
  }
}
