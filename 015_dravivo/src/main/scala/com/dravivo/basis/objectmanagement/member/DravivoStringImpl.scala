/*
 * String-typed object member with an optional maximum length taken from the meta primitive. Text
 * needs no conversion, and each setValue checks the length before delegating to the superclass, so
 * an oversized value throws StringLengthException and is never passed on.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.core.objectmanagement.member.DravivoString
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.IContext

object DravivoStringImpl {
  def fromMetaPrimitive(primitive: IMetaPrimitive): DravivoStringImpl = {
    new DravivoStringImpl(primitive.getName, primitive.getLength, Option(primitive.getVirtualActionName))
  }
}

class DravivoStringImpl(memberInit: MemberInit[String], maxLength: Int) extends DravivoObjectMemberImpl[String](memberInit) with DravivoString {

  def this(name: String, maxLength: Int, virtualActionName: Option[String] = None) = {
    this(new MemberInit[String](name, virtualActionName), maxLength)
  }

  override def getValueFromString(stringValue: String): String = stringValue
  override def parseInitialValueFromString(stringValue: String): Unit = setInitialValue(stringValue)

  /**
   * performValidation has no effect on the length check, which runs first either way.
   */
  override def setValue(context: IContext, value: String, performValidation: Boolean): Unit = {
    checkLength(value)
    super.setValue(context, value, performValidation)
  }

  /**
   * A maxLength of zero or less turns the check off, and null always passes; with maxLength 10, an
   * 11-character value throws.
   */
  private def checkLength(value: String): Unit = {
    if (maxLength > 0 && Option[String](value).exists(_.length() > maxLength)) {
      throw new StringLengthException(s"Attribute '${getMxObject.getType}.$getName' has a maximum " +
        s"length of $maxLength, tried setting a value of length ${value.length()}.", metaPrimitive, maxLength, value.length())
    }
  }

  override protected def copyWithMemberInit(memberInit: MemberInit[String]): DravivoStringImpl = {
    // maxLength is passed on so copies keep the same limit.
    new DravivoStringImpl(memberInit = memberInit, maxLength = maxLength)
  }
}
