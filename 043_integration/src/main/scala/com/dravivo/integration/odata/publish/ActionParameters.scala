/*
 * Turns the JSON body of an OData action request into microflow parameter values. parseBody reads
 * the stream into a JsObject. createParameterValue then looks up each parameter by its exposed
 * name and converts the JSON through toDravivoValue. That method builds primitive values directly
 * and builds objects through toDravivoObject, which instantiates the entity through the core and
 * sets each converted member. Conversion problems are reported as ValidatedNel of ErrorDetail,
 * keyed by the exposed parameter name or by "parameter.member".
 */
package com.dravivo.integration.odata.publish

import java.io.InputStream
import java.nio.charset.Charset
import java.util.Date

import cats.data.{Validated, ValidatedNel}
import cats.implicits._
import com.dravivo.basis.action.Context
import com.dravivo.basis.value._
import com.dravivo.core.internal.ICore
import com.dravivo.integration.data.odata.ErrorDetail
import com.dravivo.integration.data.odata.serialization.DateTimeOffsetParser
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.odata.PrimitiveValue
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import org.apache.commons.io.IOUtils
import spray.json._

import scala.util.{Success, Try}

class ActionParameters(core: ICore) {

  /**
   * An empty body counts as an empty object, so parameters that can be empty still resolve. The
   * Success(_) case must follow the JsObject case, or every valid array or scalar body would be
   * reported instead of objects being accepted.
   */
  def parseBody(inputStream: InputStream, charset: Charset): Either[String, JsObject] = {
    val text = IOUtils.toString(inputStream, charset)
    if (text == "") {
      JsObject().asRight
    } else {
      val parsed: Try[JsValue] = Try(text.parseJson)
      parsed match {
        case Success(jsObject: JsObject) => jsObject.asRight
        case Success(_) => "Expected a JSON object".asLeft
        case _ => "Invalid JSON".asLeft
      }
    }
  }

  /**
   * The result pairs the microflow parameter name with its value. A missing key gives None only
   * when canBeEmpty; otherwise, for a body of {} and a required "Amount", the result is an
   * ErrorDetail for "Amount".
   */
  def createParameterValue(context: Context, parameter: PublishedODataMicroflowParameter, jsObject: JsObject): ValidatedNel[ErrorDetail, (String, Option[DravivoValue])] = {

    val exposedName = parameter.model.exposedName

    jsObject.fields.get(exposedName) match {
      case Some(jsValue) => toDravivoValue(context, parameter, jsValue).map(parameter.microflowParameter -> _)
      case None => if (parameter.model.canBeEmpty) {
        (parameter.microflowParameter -> None).valid
      } else {
        ErrorDetail(exposedName.some, s"No value supplied for required parameter '$exposedName'").invalidNel
      }
    }

  }

  /**
   * Both the declared type and the JSON shape must match, and any other pairing falls to the final
   * case. For example, a Long parameter given 3.5 fails isValidLong and becomes "Invalid value".
   */
  private def toDravivoValue(context: Context, parameter: PublishedODataMicroflowParameter, jsValue: JsValue): ValidatedNel[ErrorDetail, Option[DravivoValue]] = {

    def invalidValue: ErrorDetail = this.invalidValue(parameter.model.exposedName)

    val dataType = parameter.dataType

    (dataType.getType, jsValue) match {
      // Nulls and options
      case (_, JsNull) if parameter.model.canBeEmpty =>
        // JSON null is accepted for any type only when the parameter can be empty; otherwise null
        // reaches the final case and is invalid.
        None.valid

      // Objects
      case (DataTypeEnum.Object, jsObject: JsObject) if !dataType.isList =>
        toDravivoObject(context, parameter, jsObject).map(mxObject => ObjectValue(mxObject).some)

      case (DataTypeEnum.Object, JsArray(jsObjects)) if dataType.isList =>
        // traverse on Validated checks every element, so each non-object entry and each failing
        // object adds its own error instead of stopping at the first.
        jsObjects.traverse {
          case jsObject: JsObject => toDravivoObject(context, parameter, jsObject)
          case _ => invalidValue.invalidNel
        } map { values => ListValue(values).some }

      // Primitives
      case (DataTypeEnum.Boolean, JsBoolean(value)) =>
        BooleanValue(value).some.valid

      case (DataTypeEnum.Datetime, JsString(value)) =>
        // An unparsable date string yields None, which toValidNel turns into the invalid-value
        // error.
        stringToDate(value).toValidNel(invalidValue)

      case (DataTypeEnum.Decimal, JsNumber(value)) =>
        DecimalValue(value).some.valid

      case (DataTypeEnum.Enumeration, JsString(value)) =>
        // The JSON string is matched against the exposed names of the published values, but the
        // value's name is what gets stored. If the parameter has no published enumeration, the
        // value is invalid.
        parameter.publishedEnumeration
          .flatMap(_.values.find(_.model.exposedName == value))
          .map(value => StringValue(value.name).some)
          .toValidNel(invalidValue)

      case (DataTypeEnum.Long, JsNumber(value)) if value.isValidLong =>
        LongValue(value.longValue).some.valid

      case (DataTypeEnum.String, JsString(value)) =>
        StringValue(value).some.valid

      case _ =>
        invalidValue.invalidNel
    }

  }

  /**
   * The outer None means the text failed to parse, and the inner Some carries the value. This
   * shape lets both callers wrap the result as they need, and the parsed long is used as epoch
   * milliseconds.
   */
  private def stringToDate(value: String): Option[Option[DravivoValue]] =
    DateTimeOffsetParser.parse(value).map(longValue => DateTimeValue(new Date(longValue)).some)

  private def toDravivoObject(context: Context, parameter: PublishedODataMicroflowParameter, jsObject: JsObject): ValidatedNel[ErrorDetail, IDravivoObject] = {

    // andThen stops at a missing entity, and all properties are validated before core.instantiate
    // runs, so no object is created when any member is invalid.
    parameter.entity.toValidNel(invalidValue(parameter.model.exposedName)) andThen { dataEntity =>
      toDravivoObjectProperties(dataEntity, parameter.model.exposedName, jsObject) map {
        properties =>
          val dravivoObject = core.instantiate(context, dataEntity.internalName)
          // The fold threads one object through, relying on setValue to mutate it in place.
          properties.foldLeft(dravivoObject) {
            case (dravivoObject, (name, value)) =>
              dravivoObject.setValue(context, name, value.javaValue)
              dravivoObject
          }
      }
    }

  }

  /**
   * Each member yields an optional name/value pair, and flatten drops the Nones, so only
   * attributes that should be set remain. Associations, system ids and autonumbers must not appear
   * in the JSON.
   */
  def toDravivoObjectProperties(dataEntity: DataEntity, parameterExposedNameName: String, jsObject: JsObject): ValidatedNel[ErrorDetail, Vector[(String, Option[DravivoValue])]] = {

    dataEntity.members.traverse { member =>
      (member, jsObject.fields.get(member.exposedName)) match {
        case (_: DataAssociation, Some(value)) =>
          invalidValue(parameterExposedNameName, member.exposedName).invalidNel

        case (_: DataSystemId, Some(value)) =>
          invalidValue(parameterExposedNameName, member.exposedName).invalidNel

        case (DataAttributeNameAndType(_, valueType: PrimitiveValue), Some(value)) if valueType.primitiveType == PrimitiveType.AutoNumber =>
          invalidValue(parameterExposedNameName, member.exposedName).invalidNel

        case (_: DataAssociation, None) =>
          None.valid

        case (_: DataSystemId, None) =>
          None.valid

        // This keeps an explicit pair with no value rather than dropping the member, so the
        // attribute is still set.
        case (DataAttributeNameAndType(name, _), None | Some(JsNull)) if member.isNillable =>
          (name -> None).some.valid

        // Because the nillable case comes first, this only skips absent autonumbers that are not
        // nillable.
        case (DataAttributeNameAndType(_, valueType: PrimitiveValue), None) if valueType.primitiveType == PrimitiveType.AutoNumber =>
          None.valid

        case (DataAttributeNameAndType(name, valueType: PrimitiveValue), Some(JsBoolean(value))) if valueType.primitiveType == PrimitiveType.Boolean =>
          (name -> BooleanValue(value).some).some.valid

        case (DataAttributeNameAndType(name, valueType: PrimitiveValue), Some(JsString(value))) if valueType.primitiveType == PrimitiveType.DateTime =>
          stringToDate(value).map(v => (name -> v).some).toValidNel(invalidValue(parameterExposedNameName, member.exposedName))

        case (DataAttributeNameAndType(name, valueType: PrimitiveValue), Some(JsNumber(value)))
          if valueType.primitiveType == PrimitiveType.Integer || valueType.primitiveType == PrimitiveType.Long
        =>
          // Integer attributes are held to Int range: 3000000000 passes isValidLong but fails
          // isValidInt. Both kinds are stored as LongValue.
          val isValid = if (valueType.primitiveType == PrimitiveType.Integer) value.isValidInt else value.isValidLong

          Validated.condNel(
            isValid,
            (name -> LongValue(value.longValue).some).some,
            invalidValue(parameterExposedNameName, member.exposedName)
          )

        case (DataAttributeNameAndType(name, valueType: PrimitiveValue), Some(JsNumber(value))) if valueType.primitiveType == PrimitiveType.Decimal =>
          (name -> DecimalValue(value).some).some.valid

        case (DataAttributeNameAndType(name, valueType: PrimitiveValue), Some(JsString(value)))
          if valueType.primitiveType == PrimitiveType.String || valueType.primitiveType == PrimitiveType.HashString
        =>
          (name -> StringValue(value).some).some.valid

        case (DataAttributeNameAndType(name, valueType: EnumValue), Some(JsString(value))) =>
          // A string that getValue does not recognise becomes invalid.
          valueType.getValue(value).map(value => (name -> StringValue(value).some).some).toValidNel(invalidValue(parameterExposedNameName, member.exposedName))

        // An enumeration published as a string takes the name of one of its values.
        case (attribute: DataAttribute, Some(JsString(value))) if attribute.primitiveType == PrimitiveType.Enum =>
          // The string is checked against the enumeration's value keys and stored unchanged under
          // the attribute's internal name.
          Validated.condNel(
            attribute.metaPrimitive.getEnumeration.getEnumValues.containsKey(value),
            (attribute.internalName -> StringValue(value).some).some,
            invalidValue(parameterExposedNameName, member.exposedName)
          )

        // Any supplied value no earlier case accepted is rejected, including null for a
        // non-nillable attribute and mismatched JSON types.
        case (_, Some(_)) =>
          invalidValue(parameterExposedNameName, member.exposedName).invalidNel

        // What remains is an absent, non-nillable attribute that is not an autonumber; it is
        // skipped rather than reported.
        case _ =>
          None.valid
      }
    } map { values => values.flatten }

  }

  private def invalidValue(exposedName: String, propertyName: String): ErrorDetail =
    // For parameter "order" and member "Amount", the error field is "order.Amount".
    invalidValue(s"$exposedName.$propertyName")

  private def invalidValue(exposedName: String): ErrorDetail =
    ErrorDetail(exposedName.some, "Invalid value")

  // Extracts the internal name and value type of a data attribute
  object DataAttributeNameAndType {
    def unapply(dataMember: DataMember): Option[(String, ValueType)] =
      // condOpt returns None for members that are not DataAttribute, so patterns using this
      // extractor never match associations or system ids.
      PartialFunction.condOpt(dataMember) { case attribute: DataAttribute => attribute.internalName -> attribute.valueType }
  }
}
