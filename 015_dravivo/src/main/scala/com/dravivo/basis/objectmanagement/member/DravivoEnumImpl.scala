/*
 * Holds an enumeration member as its identifier string. At construction the allowed identifiers
 * are read from the IMetaEnumeration into the options map. setValue checks against that map, while
 * isValid asks the enumeration itself.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.core.objectmanagement.member.DravivoEnum
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.{IMetaEnumeration, IMetaPrimitive}

import scala.jdk.CollectionConverters.CollectionHasAsScala

class DravivoEnumImpl(memberInit: MemberInit[String], enumeration: IMetaEnumeration, options: Map[String, String]) extends DravivoObjectMemberImpl[String](memberInit) with DravivoEnum {

  def this(name: String, enumeration: IMetaEnumeration, virtualActionName: Option[String] = None) = {
    // toMap builds an immutable snapshot keyed by identifier, with the caption key as value; later
    // changes to the enumeration do not reach it.
    this(new MemberInit[String](name, virtualActionName), enumeration, enumeration.getEnumValues.values.asScala.map(v => v.getIdentifier -> v.getI18NCaptionKey).toMap)
  }

  override def setValue(context: IContext, identifier: String, performValidation: Boolean): Unit = {
    // Unknown or empty identifiers are stored as null instead of throwing. For example, with
    // options Red and Blue, "Red" is kept and "Green" becomes null.
    val valueToSet = Option(identifier).filter(id => id.nonEmpty && options.contains(id)).orNull
    super.setValue(context, valueToSet, performValidation)
  }

  override def getEnumeration(): IMetaEnumeration = enumeration

  /**
   * This reads the enumeration's live map, not the options snapshot.
   */
  override def isValid(context: IContext, identifier: String): java.lang.Boolean = enumeration.getEnumValues.containsKey(identifier)

  override def getValueFromString(stringValue: String): String = {
    // Only null or empty text becomes null; other text is returned unchanged, with no options
    // lookup.
    Option(stringValue).filter(_.nonEmpty).orNull
  }

  override def parseInitialValueFromString(stringValue: String): Unit = {
    setInitialValue(getValueFromString(stringValue))
  }

  override protected def copyWithMemberInit(memberInit: MemberInit[String]): DravivoEnumImpl = {
    // The copy shares the same enumeration and options map.
    new DravivoEnumImpl(memberInit, enumeration, options)
  }
}

object DravivoEnumImpl {

  def fromMetaPrimitive(primitive: IMetaPrimitive): DravivoEnumImpl = {
    new DravivoEnumImpl(primitive.getName, primitive.getEnumeration, virtualActionName = Option(primitive.getVirtualActionName))
  }
}
