/*
 * Turns model values into JSON arguments for background tasks and back again. Each ValueArgument
 * pairs a value with a Type whose name is written as the JSON "type" field. Enumerations also
 * carry their enumeration name under "enum". Reading and writing through jsonFormat always pass
 * through validated, which rejects uncommitted objects, unusable identifiers and empty Booleans.
 * validate later compares a stored argument with the current model type and returns a message when
 * they no longer match.
 */
package com.dravivo.modules.queue

import java.util.Date

import com.dravivo.basis.value._
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.{IDataType, IDravivoIdentifier, IDravivoObject}
import spray.json._
import spray.json.DefaultJsonProtocol._

object ValueArgument {
  /**
   * The name is what goes into JSON, and dataType links the type to the model's DataTypeEnum. The
   * two identifier types have no DataTypeEnum.
   */
  sealed private[queue] abstract class Type(
      val name: String, val dataType: Option[DataTypeEnum], val allowsNull: Boolean) {
    def this(dataType: DataTypeEnum, allowsNull: Boolean = true) = this(dataType.toString, Some(dataType), allowsNull)
    override def toString: String = name
  }
  private[queue] object Type {
    implicit val jsonFormat: JsonFormat[Type] = new RootJsonFormat[Type] {
      override def read(json: JsValue): Type = {
        val argumentType = json.convertTo[String]
        // Any name not listed in allTypes fails with a DravivoRuntimeException instead of
        // producing a default.
        byName.getOrElse(argumentType, throw new DravivoRuntimeException(s"Unsupported parameter type: $argumentType"))
      }
      override def write(argumentType: Type): JsValue = JsString(argumentType.name)
    }
  }
  /**
   * Only Boolean refuses an empty value; validated enforces this.
   */
  object BooleanType extends Type(DataTypeEnum.Boolean, allowsNull = false)
  object DateTimeType extends Type(DataTypeEnum.Datetime)
  object DecimalType extends Type(DataTypeEnum.Decimal)
  object EnumerationType extends Type(DataTypeEnum.Enumeration)
  object IdentifierType extends Type("Identifier", None, allowsNull = true)
  object IdentifierListType extends Type("ListIdentifier", None, allowsNull = true)
  object IntegerType extends Type(DataTypeEnum.Integer)
  object LongType extends Type(DataTypeEnum.Long)
  object ObjectType extends Type(DataTypeEnum.Object)
  object StringType extends Type(DataTypeEnum.String)
  object UnknownType extends Type(DataTypeEnum.Unknown)

  private val allTypes: Seq[Type] =
    Seq(BooleanType, DateTimeType, DecimalType, EnumerationType, IdentifierType, IdentifierListType,
        IntegerType, LongType, ObjectType, StringType, UnknownType)
  /**
   * These names are looked up when previously written JSON is read, so renaming a type stops older
   * JSON from being read.
   */
  private[queue] val byName: Map[String, Type] = allTypes.map(t => t.name -> t).toMap
  /**
   * Identifier types have no dataType, so they are absent here and cannot be built through apply.
   */
  private[queue] val byType: Map[DataTypeEnum, Type] = allTypes.flatMap(t => t.dataType.map(_ -> t)).toMap

  private object JsonKey {
    val Value = "value"
    val DataType = "type"
    val EnumType = "enum"
  }

  /**
   * Dates go to JSON as epoch milliseconds from getTime. This format is used when writing
   * DateTimeValue and when reading DateTimeType.
   */
  private implicit object DateJsonFormat extends RootJsonFormat[Date] {
    override def read(json: JsValue): Date = new Date(json.convertTo[Long])
    override def write(obj: Date): JsValue = JsNumber(obj.getTime)
  }

  /**
   * Builds an argument from a model type rather than from the value's class. List types are
   * rejected up front, and getOrElse throws only when the type has no entry in byType.
   */
  def apply(value: DravivoValue, dataType: IDataType): ValueArgument = {
    def typeException = unsupportedTypeException(s"$value (${dataType.getType})")
    if (dataType.isList) {
      throw unsupportedTypeException(s"$value ($dataType)")
    }
    val argumentType = byType.getOrElse(dataType.getType, throw typeException)
    // typeName is Some only for enumerations and holds the enumeration's name, for example
    // Some("Colour") for an enumeration named Colour.
    val typeName = Option(argumentType) collect {
      case EnumerationType => dataType.getEnumeration.getName
    }
    ValueArgument(value, argumentType, typeName)
  }

  /**
   * Infers the Type from the value's runtime class. EmptyValue becomes UnknownType, and any other
   * class is refused.
   */
  def guess(value: DravivoValue): ValueArgument = value match {
    case _: BooleanValue => ValueArgument(value, BooleanType)
    case _: DateTimeValue => ValueArgument(value, DateTimeType)
    case _: DecimalValue => ValueArgument(value, DecimalType)
    case e: EnumerationValue => ValueArgument(value, EnumerationType, Some(e.value.getEnumeration.getName))
    case _: IdentifierValue => ValueArgument(value, IdentifierType)
    case _: IdentifierListValue => ValueArgument(value, IdentifierListType)
    case _: LongValue => ValueArgument(value, LongType)
    case _: ObjectValue => ValueArgument(value, ObjectType)
    case _: StringValue => ValueArgument(value, StringType)
    case EmptyValue => ValueArgument(value, UnknownType)
    case _ => throw unsupportedTypeException(s"$value (${value.getClass.getSimpleName})")
  }

  def jsonFormat(core: ICore): JsonFormat[ValueArgument] = new RootJsonFormat[ValueArgument] {
    // Every read result is checked by validated, and every argument is checked again before it is
    // written.
    override def read(json: JsValue): ValueArgument = ValueArgument.read(core, json).validated(core)
    override def write(argument: ValueArgument): JsValue = ValueArgument.write(argument.validated(core))
  }

  /**
   * Expects an object whose "value" is any JSON and whose "type" is a string. An enumeration
   * additionally needs a string "enum" field; any other shape throws.
   */
  private[queue] def read(core: ICore, json: JsValue): ValueArgument = json match {
    case json: JsObject =>
      json.getFields(JsonKey.Value, JsonKey.DataType) match {
        case Seq(value: JsValue, typeString: JsString) =>
          val argumentType = typeString.convertTo[Type]
          if (argumentType == EnumerationType) {
            json.fields.get(JsonKey.EnumType) match {
              case Some(enumValue: JsString) =>
                ValueArgument(fromJson(core, value, argumentType), argumentType, Some(enumValue.value))
              case _ => throw unexpectedJsonException(json)
            }
          } else {
            ValueArgument(fromJson(core, value, argumentType), argumentType)
          }
        case _ => throw unexpectedJsonException(json)
      }
    case _ => throw unexpectedJsonException(json)
  }

  /**
   * NumberValue is written through toDecimal, so Long and Decimal values both become JSON numbers.
   * Identifiers and objects become the decimal string of their long id, giving for example
   * {"value":"42","type":"Identifier"}.
   */
  private[queue] def write(argument: ValueArgument): JsValue = {
    val value = argument.value match {
      case BooleanValue(o) => JsBoolean(o)
      case n: NumberValue => JsNumber(n.toDecimal)
      case StringValue(o) => JsString(o)
      case DateTimeValue(o) => o.toJson
      case EnumerationValue(o) => JsString(o.getIdentifier)
      case IdentifierValue(o) => JsString(o.toLong.toString)
      case IdentifierListValue(o) => JsArray(o.values.map(id => JsString(id.toLong.toString)))
      case ObjectValue(o) => JsString(o.getId.toLong.toString)
      // An empty value becomes JSON null, which fromJson reads back as EmptyValue for any type.
      case DravivoValue.empty => JsNull
      case other => throw unsupportedTypeException(s"$other (${argument.dataType})")
    }

    // The "enum" key is added only when enumName is defined.
    val enumName = argument.enumName.map(JsonKey.EnumType -> _.toJson)
    JsObject(Map(
      JsonKey.Value -> value,
      JsonKey.DataType -> argument.dataType.toJson
    ) ++ enumName)
  }

  private def fromJson(core: ICore, value: JsValue, dataType: Type): DravivoValue = {
    (dataType, value) match {
      // Null is matched before the type, so it is accepted for every Type here; whether the Type
      // allows null is decided later in validated.
      case (_, JsNull) => EmptyValue
      case (BooleanType, JsBoolean(v)) => BooleanValue(v)
      case (DecimalType, v: JsNumber) => DecimalValue(v.value)
      // Both integer kinds are read as LongValue through BigDecimal.longValue, which drops a
      // fraction, so 3.9 becomes 3.
      case ((IntegerType | LongType), v: JsNumber) => LongValue.of(v.value.longValue)
      case (StringType, JsString(v)) => StringValue.of(v)
      case (DateTimeType, v: JsNumber) => DateTimeValue.of(v.convertTo[Date])
      // An enumeration value is kept as the string identifier written by write; validate checks it
      // against the enumeration's values.
      case (EnumerationType, JsString(v)) => StringValue.of(v)
      // A non-numeric string throws NumberFormatException rather than DravivoRuntimeException.
      case (IdentifierType, JsString(v)) => IdentifierValue.of(core.createDravivoIdentifier(v.toLong))
      // Every list element must be a JSON string holding a long id; a numeric element throws.
      case (IdentifierListType, a: JsArray) =>
        val identifiers = a.elements.map {
          case JsString(v) => core.createDravivoIdentifier(v.toLong)
          case v => throw unsupportedTypeException(s"$v ($dataType)")
        }
        IdentifierListValue.of(new IdentifierListValue.IdentifierList(identifiers))
      case (ObjectType, JsString(v)) =>
        val identifier = core.createDravivoIdentifier(v.toLong)
        // The object is loaded from its id through a system context.
        ObjectValue(core.retrieveId(core.createSystemContext, identifier))
      case _ =>
        throw unsupportedTypeException(s"$value ($dataType)")
    }
  }

  /**
   * An object qualifies only when it is in NORMAL state and its meta-object is persistable.
   */
  private def isAllowed(mxObject: IDravivoObject): Boolean =
    mxObject.getState == IDravivoObject.ObjectState.NORMAL &&
        mxObject.getMetaObject.isPersistable

  /**
   * When the identifier has a loaded object, that object must be normal and persistable, or
   * remote. Otherwise the type's meta-object decides, and an unknown type, where getMetaObject
   * returns null, is refused.
   */
  private def isAllowed(core: ICore, identifier: IDravivoIdentifier): Boolean = {
    Option(identifier.getObject) match {
      case Some(mxObject) =>
        (mxObject.getState == IDravivoObject.ObjectState.NORMAL && mxObject.getMetaObject.isPersistable) ||
        mxObject.getMetaObject.isRemote
      case None =>
        val meta = Option(core.getMetaObject(identifier.getObjectType))
        meta.exists(m => m.isPersistable || m.isRemote)
    }
  }

  private def unexpectedJsonException(jsValue: JsValue) =
    new DravivoRuntimeException(s"Unexpected JSON format for parameter value: ${jsValue.compactPrint}.")

  private def unsupportedTypeException(value: String): DravivoRuntimeException =
    new DravivoRuntimeException(s"The parameter is not supported on background tasks: $value.")
}

case class ValueArgument(value: DravivoValue, dataType: ValueArgument.Type, enumName: Option[String] = None)
    extends TaskArgument {
  import ValueArgument._

  /**
   * Returns None while the argument still fits the model type, and Some(message) when it does not.
   */
  override def validate(description: String, modelType: IDataType): Option[String] = {
    def errorMessage(current: Any, was: Any): String =
      s"Parameter $description changed. Current model: $current; was: $was."

    // An empty argument stored as UnknownType fits any model type except Boolean, matching the
    // rule that Boolean allows no null.
    if (dataType == UnknownType) {
      return if (modelType.getType == DataTypeEnum.Boolean) {
        Some(errorMessage("Boolean", "empty"))
      } else {
        None
      }
    }

    if (!dataType.dataType.contains(modelType.getType)) {
      return Some(errorMessage(modelType.getType.name(), dataType.name))
    }

    if (dataType == EnumerationType) {
      // With no enumName, collect yields None and nothing is checked. For example, with enumName
      // Some("Colour"), the model still on Colour and a value of "Red" that Colour no longer
      // defines, the message reports "(undefined)".
      return enumName.collect {
        case differentEnum if differentEnum != modelType.getEnumeration.getName =>
          errorMessage(modelType.getEnumeration.getName, differentEnum)
        case _ if !modelType.getEnumeration.getEnumValues.containsKey(value.stringValue) =>
          errorMessage("(undefined)", value.stringValue)
      }
    }

    None
  }

  /**
   * Returns this so the check can be chained while reading and writing. A value that breaks a rule
   * throws instead.
   */
  private[queue] def validated(core: ICore) = {
    value match {
      case identifierValue: IdentifierValue if !isAllowed(core, identifierValue.value) =>
        throw new DravivoRuntimeException(
            s"Only identifiers to committed persistent objects or external objects can be passed to background tasks ($value).")
      case objectValue: ObjectValue if !isAllowed(objectValue.value) =>
        throw new DravivoRuntimeException(
            s"Only committed persistent objects can be passed to background tasks ($value).")
      // Only BooleanType has allowsNull false, so this throws only for an empty Boolean.
      case EmptyValue if !dataType.allowsNull =>
        throw unsupportedTypeException(s"$EmptyValue ($dataType)")
      case _ =>
    }
    this
  }
}
