/*
 * Describes the value types of the DSL and meta-model, and converts between type names, string
 * values and runtime objects. The companion builds shared instances, either from a DSL type string
 * (with "[...]" for lists and "#" for enumerations) or from an attribute's primitive on an
 * IMetaObject. The case class renders itself back to DSL text, parses strings into Java values,
 * and infers a type from a runtime value. checkTypeForValue compares that inferred type with this
 * one using case-class equality.
 */
package com.dravivo.basis.util

import java.math.BigDecimal
import java.util
import java.util.{Date, Locale}

import com.dravivo.shared.util.{Base64Decoder, DateUtils}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaEnumeration, IMetaObject}
import com.dravivo.systemwideinterfaces.core.{IDataType, IDravivoObject}

import scala.jdk.CollectionConverters._

object DataType {

  val autoNumber: DataType = new DataType(IDataType.DataTypeEnum.AutoNumber)
  val binary: DataType = new DataType(IDataType.DataTypeEnum.Binary)
  val boolean: DataType = new DataType(IDataType.DataTypeEnum.Boolean)
  val datetime: DataType = new DataType(IDataType.DataTypeEnum.Datetime)
  val decimal: DataType = new DataType(IDataType.DataTypeEnum.Decimal)
  val hashString: DataType = new DataType(IDataType.DataTypeEnum.HashString)
  val integer: DataType = new DataType(IDataType.DataTypeEnum.Integer)
  val long: DataType = new DataType(IDataType.DataTypeEnum.Long)
  val string: DataType = new DataType(IDataType.DataTypeEnum.String)
  val nothing: DataType = new DataType(IDataType.DataTypeEnum.Nothing)
  val unknown: DataType = new DataType(IDataType.DataTypeEnum.Unknown)
  /**
   * Returned by apply for a bracketed name it does not recognise, such as "[]" or "[foo]". Because
   * objectType is None, getDSLType renders it as "[]".
   */
  val unknownList: DataType = new DataType(IDataType.DataTypeEnum.Unknown, None, None, isList = true)
  val anyObjectList: DataType = new DataType(IDataType.DataTypeEnum.AnyObject, None, None, isList = true)

  def forEnumeration(enumeration: IMetaEnumeration): DataType = new DataType(IDataType.DataTypeEnum.Enumeration, None, Option(enumeration), isList = false)
  def forObject(objectType: String): DataType = new DataType(IDataType.DataTypeEnum.Object, Option(objectType), None, isList = false)
  def forListOf(objectType: String): DataType = new DataType(IDataType.DataTypeEnum.Object, Option(objectType), None, isList = true)

  def apply(dslType: String, resolveEnum: String => Option[IMetaEnumeration]): DataType = {
    // Brackets are peeled once, so "[a.B]" gives isList true and parseType "a.B". The list flag
    // only survives on the object and unknown branches; "[string]" yields the plain string type.
    val isList = dslType.startsWith("[") && dslType.endsWith("]")
    val parseType = if (isList) dslType.drop(1).dropRight(1) else dslType

    if (parseType.startsWith("#"))
      // For "#Color", resolveEnum receives "Color". An unresolved name throws, and the message
      // shows it with its "#". forEnumeration always sets isList false.
      forEnumeration(resolveEnum(parseType.drop(1)).getOrElse(throw new DravivoRuntimeException("Unknown enumeration: " + parseType)))
    else if (parseType.contains("."))
      // Any name containing a dot is taken as an object type name, with no lookup.
      DataType(IDataType.DataTypeEnum.Object, Some(parseType), None, isList)
    else
      parseType.toLowerCase(Locale.ROOT) match {
        case "string" => string
        case "long" => long
        case "integer" => long
        case "boolean" => boolean
        case "datetime" => datetime
        case "decimal" => decimal
        case "void" => nothing
        case "nothing" => nothing
        case "autonumber" => autoNumber
        case "binary" => binary
        case "hashstring" => hashString
        case "anyobjectlist" => anyObjectList
        // Any name not matched above lands here, not only "unknown".
        case "unknown" | _ =>
          if (isList) unknownList
          else unknown
      }
  }

  /**
   * Looks up the attribute's primitive and maps its PrimitiveType to the matching shared instance.
   * For Enum, the enumeration comes from the primitive itself.
   */
  def apply(metaObject: IMetaObject, attributeName: String): DataType = {
    val primitive = metaObject.getMetaPrimitive(attributeName)
    primitive.getType match {
      case PrimitiveType.AutoNumber => DataType.autoNumber
      case PrimitiveType.Binary => DataType.binary
      case PrimitiveType.Boolean => DataType.boolean
      case PrimitiveType.DateTime => DataType.datetime
      case PrimitiveType.Enum => DataType.forEnumeration(primitive.getEnumeration)
      case PrimitiveType.Decimal => DataType.decimal
      case PrimitiveType.HashString => DataType.hashString
      case PrimitiveType.Integer => DataType.integer
      case PrimitiveType.Long => DataType.long
      case PrimitiveType.String => DataType.string
    }
  }
}

/**
 * Equality covers all four fields, and checkTypeForValue depends on that.
 */
final case class DataType(dataTypeEnum: IDataType.DataTypeEnum, objectType: Option[String] = None, enumeration: Option[IMetaEnumeration] = None, isList: Boolean=false) extends IDataType {

  override def getType(): IDataType.DataTypeEnum = dataTypeEnum

  override def getDSLType(): String = {
    dataTypeEnum match {
      // The guard covers both alternatives. An object list renders as "[a.B]" and an unknown list
      // as "[]", the bracket form that apply parses back.
      case IDataType.DataTypeEnum.Object | IDataType.DataTypeEnum.Unknown if isList => "[" + objectType.getOrElse("") + "]"
      case IDataType.DataTypeEnum.Object => objectType.getOrElse("")
      // The "#" prefix mirrors the form that apply accepts for enumerations.
      case IDataType.DataTypeEnum.Enumeration => "#" + enumeration.map(_.getName).getOrElse("")
      case _ => dataTypeEnum.toString
    }
  }

  override def getEnumeration(): IMetaEnumeration = enumeration.orNull

  override def getObjectType(): String = objectType.orNull

  /**
   * getTypeOfValue only produces the shared primitive, unknown or object instances. For example, a
   * forObject("a.B") type matches a single IDravivoObject whose getType is "a.B", but not a list
   * of them.
   */
  override def checkTypeForValue(value: AnyRef): Boolean = this == getTypeOfValue(value)

  override def isDravivoObject(): Boolean = dataTypeEnum == IDataType.DataTypeEnum.Object

  override def isNothing(): Boolean = {
    dataTypeEnum == IDataType.DataTypeEnum.Nothing
  }

  override def parseValueFromString(value: String): AnyRef = dataTypeEnum match {
    // Scala toInt and toLong throw NumberFormatException on text that is not a number.
    case IDataType.DataTypeEnum.Integer => Integer.valueOf(value.toInt)
    case IDataType.DataTypeEnum.Long | IDataType.DataTypeEnum.AutoNumber => java.lang.Long.valueOf(value.toLong)
    case IDataType.DataTypeEnum.Decimal => new BigDecimal(value)
    case IDataType.DataTypeEnum.Boolean =>
      // Accepts "true" or "false" in any case, or exactly "1" or "0"; a null value falls through
      // to the exception.
      if (value != null && value.equalsIgnoreCase("true") || "1" == value)
        java.lang.Boolean.TRUE
      else if (value != null && value.equalsIgnoreCase("false") || "0" == value)
        java.lang.Boolean.FALSE
      else
        throw new IllegalArgumentException("boolean value should be true or false")
    case IDataType.DataTypeEnum.HashString | IDataType.DataTypeEnum.String => value
    case IDataType.DataTypeEnum.Datetime =>
      DateUtils.parseDate(value)
    case IDataType.DataTypeEnum.Enumeration =>
      // Returns the original string only when it is a key of the enumeration's values. With no
      // enumeration set, every value is rejected.
      if (enumeration.exists(_.getEnumValues.containsKey(value)))
        value
      else
        throw  new IllegalArgumentException("'" + value + "' is not a valid enumeration value")
    case IDataType.DataTypeEnum.Binary =>
      Base64Decoder.decodeAsStream(value)
    // Object, Unknown, Nothing and any other remaining kinds parse to null.
    case _ => null
  }

  override def getTypeOfValue(value: AnyRef): DataType = {

    // for a list, the type is derived from its first element
    val (list, matchValue) = value match {
      case jList: util.List[_] =>
        (true, jList.asScala.headOption.getOrElse(value))
      case _ =>
        (false, value)
    }

    // Only IDravivoObject elements keep the list flag; a list of Longs yields plain long.
    matchValue match {
      case _: java.lang.Integer => DataType.integer
      case _: java.lang.Long => DataType.long
      case _: java.lang.Boolean => DataType.boolean
      case _: String => DataType.string
      case _: BigDecimal => DataType.decimal
      case _: Date => DataType.datetime
      case obj: IDravivoObject =>
        if (list)
          DataType.forListOf(obj.getType)
        else
          DataType.forObject(obj.getType)
      case _ =>
        DataType.unknown
    }
  }

  override def toString(): String = {
    // A list of objects prints as "List of a.B". An object type without a name prints as
    // "unknown".
    val typeString = if (isDravivoObject) objectType.getOrElse("unknown") else dataTypeEnum.toString
    if (isList) "List of " + typeString
    else typeString
  }

}
