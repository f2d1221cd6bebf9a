/*
 * Holds a java.lang.Boolean object member: text is turned into a Boolean or null, and setValue
 * refuses null before handing the value to the shared member base. An empty string can still leave
 * the initial value null, because parseInitialValueFromString does no null check.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.core.objectmanagement.member.DravivoBoolean
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

class DravivoBooleanImpl(memberInit: MemberInit[java.lang.Boolean]) extends DravivoObjectMemberImpl[java.lang.Boolean](memberInit) with DravivoBoolean {

  def this(name: String, virtualActionName: Option[String] = None) = {
    this(new MemberInit[java.lang.Boolean](name, virtualActionName))
  }

  override def getValueFromString(stringValue: String): java.lang.Boolean = {
    // Null or "" give null; any other text goes through Boolean.parseBoolean, which gives true
    // only for "true" in any case, so "yes" or "1" become false.
    Option(stringValue).filter(_.nonEmpty).map[java.lang.Boolean](java.lang.Boolean.parseBoolean(_)).orNull
  }

  override def parseInitialValueFromString(stringValue: String): Unit = {
    setInitialValue(getValueFromString(stringValue))
  }

  override def setValue(context: IContext, value: java.lang.Boolean, performValidation: Boolean): Unit = {
    // The check runs before the base call, so a null never reaches super.setValue through this
    // override.
    if (value == null) {
      throw new EmptyBooleanException("Boolean member can not be set to null", metaPrimitive)
    }

    super.setValue(context, value, performValidation)
  }

  override protected def copyWithMemberInit(memberInit: MemberInit[java.lang.Boolean]): DravivoBooleanImpl = {
    new DravivoBooleanImpl(memberInit)
  }
}

object DravivoBooleanImpl {

  def fromMetaPrimitive(primitive: IMetaPrimitive): DravivoBooleanImpl = {
    // Option turns a null virtual action name into None.
    new DravivoBooleanImpl(primitive.getName, virtualActionName = Option(primitive.getVirtualActionName))
  }
}
