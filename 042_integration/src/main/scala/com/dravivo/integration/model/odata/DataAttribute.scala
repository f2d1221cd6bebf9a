/*
 * Builds the OData description of one published attribute from its model entry and the entity's
 * metadata, and decides whether values travel as enumeration members or as plain primitives. The
 * companion apply resolves the metadata primitive. For an enumeration not flagged to be sent as a
 * string, it also looks up the matching published enumeration. If either lookup fails, it throws
 * DravivoRuntimeException. EnumValue translates between internal enumeration value names and
 * exposed names.
 */
package com.dravivo.integration.model.odata

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.{IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.integration.model.webservices.ModelDataAttribute
import com.dravivo.util.paths.AttributePath

object DataAttribute {
  def apply(model: ModelDataAttribute,
            metaObject: IMetaObject,
            enumerations: Seq[PublishedODataEnumeration]): DataAttribute = {
    // The model stores a path, and only its attribute-name part is used for the metadata lookup,
    // while qualifiedInternalName keeps the full path.
    val internalAttributeName = AttributePath.attributeName(model.attribute)

    // Option turns a null lookup result into an exception here, so a DataAttribute never holds a
    // null primitive.
    val metaPrimitive = Option(metaObject.getMetaPrimitive(internalAttributeName)) getOrElse {
      throw new DravivoRuntimeException(s"Cannot find a published attribute with name $internalAttributeName.")
    }

    val valueType = Option(metaPrimitive.getEnumeration) match {
      // When enumerationAsString is set, an enum attribute falls through to PrimitiveValue with
      // the metadata type instead of Enum.
      case Some(enumeration) if !model.enumerationAsString =>
        EnumValue(enumerations, enumeration.getName)

      case _ =>
        PrimitiveValue(metaPrimitive.getType)
    }

    DataAttribute(internalAttributeName, valueType, model, metaPrimitive)
  }
}

case class DataAttribute(internalName: String,
                         valueType: ValueType,
                         model: ModelDataAttribute,
                         metaPrimitive: IMetaPrimitive)
  extends DataMember with DataPrimitive {

  def primitiveType: IMetaPrimitive.PrimitiveType = valueType.primitiveType

  def qualifiedInternalName: String = model.attribute

  def hasReadAccess(context: IContext): Boolean = {
    metaPrimitive.hasMetaDataAccess(context)
  }

  /**
   * Metadata access alone is not enough, because the two system attributes stay unreadable
   * regardless.
   */
  def canRead(context: IContext): Boolean = hasReadAccess(context) && !isHiddenSystemAttribute

  // System attributes that are never exposed for reading
  private def isHiddenSystemAttribute: Boolean =
    internalName == "__FileName__" || internalName == "__UUID__"

}

sealed trait ValueType {
  def primitiveType: PrimitiveType
}

case class PrimitiveValue(primitiveType: PrimitiveType) extends ValueType {

  /**
   * AutoNumber counts as a number alongside Long and Integer, and every other type, Enum included,
   * gives false.
   */
  def isNumber: Boolean = {
    val allowedTypes = Set(
      PrimitiveType.Long,
      PrimitiveType.Integer,
      PrimitiveType.AutoNumber
    )
    allowedTypes.contains(primitiveType)
  }

}

object EnumValue {
  def apply(enumerations: Seq[PublishedODataEnumeration], enumerationName: String): EnumValue = {
    // If several published enumerations share the name, the first match is used.
    val values = (enumerations find (_.model.enumeration == enumerationName) getOrElse {
      throw new DravivoRuntimeException(s"Cannot find a published enumeration with name $enumerationName.")
    }).values

    new EnumValue(enumerationName, values)
  }
}

case class EnumValue(enumerationName: String, values: Seq[PublishedODataEnumerationValue]) extends ValueType {

  /**
   * Returns None when no value carries that exposed name, and getExposedName performs the reverse
   * mapping.
   */
  def getValue(exposedName: String): Option[String] = {
    values find (_.model.exposedName == exposedName) map (_.name)
  }

  def getExposedName(enumValue: String): Option[String] = {
    values find (_.name == enumValue) map (_.model.exposedName)
  }

  def primitiveType: PrimitiveType = PrimitiveType.Enum

}
