/*
 * Turns Dravivo member values, meta-primitive defaults, microflow results, data-row cells and
 * feedback values into spray-json values for the web UI. The two member entry points differ only
 * in the GetValue strategy they hand to convertValue, which chooses the JSON shape from the
 * member's class. Decimals are rounded with the MathContext's rounding mode and sent as plain
 * strings without trailing zeros, dates as epoch milliseconds, and integer and long values as
 * strings. Values read from members go through fixActualValueTypeForMember first, so numeric
 * members carry the boxed type that matches them.
 */
package com.dravivo.webui.jsonserialization

import java.math.{BigDecimal, MathContext}
import XASJsonProtocol._
import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.DravivoObjectFactory
import com.dravivo.core.objectmanagement.member._
import com.dravivo.shared.util.DecimalUtils
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IDravivoObjectMember}
import com.dravivo.webui.WebUIException
import spray.json._
import scala.jdk.CollectionConverters._

object ValueConverter {

  def convertOriginalMemberValue(mc: MathContext,
                                 context: IContext,
                                 member: IDravivoObjectMember[_]): JsValue = {
    convertValue(mc, member, new GetValue {
      override def apply[A](x: IDravivoObjectMember[A]): Option[A] = {
        // Use actual value for virtual member
        val value = Option(
          if (x.isVirtual)
            x.getValue(context)
          else
            x.getOriginalValue(context))
        fixActualValueTypeForMember(x, value)
      }
    })
  }

  def convertChangedMemberValue(mc: MathContext,
                                context: IContext,
                                member: IDravivoObjectMember[_]): JsValue = {
    convertValue(mc, member, new GetValue {
      override def apply[A](x: IDravivoObjectMember[A]): Option[A] = {
        fixActualValueTypeForMember(x, Option(x.getValue(context)))
      }
    })
  }

  def convertPrimitiveDefaultValue(mc: MathContext,
                                   primitive: IMetaPrimitive): Option[JsValue] = {
    // A null or empty default yields None, so no default is emitted for the primitive.
    Option(primitive.getDefaultValue)
      .collect {
        case x if x.nonEmpty => x
      }.flatMap(value => primitive.getType match {
        case PrimitiveType.String => Option(value.toJson)
        case PrimitiveType.HashString => Option(value.toJson)
        case PrimitiveType.Enum => Option(value.toJson)
        case PrimitiveType.DateTime =>
          // Defaults starting with "[%" are passed through as raw strings; any other value is
          // parsed by asDate, and the result is None if that parse yields nothing.
          if (value.startsWith("[%")) {
            Option(value.toJson)
          } else {
            DravivoObjectFactory.asDate(value)
              .map(_.getTime)
              .map(_.toJson)
          }
        case PrimitiveType.Boolean =>
          // String.toBoolean accepts only "true" or "false", ignoring case, and throws
          // IllegalArgumentException otherwise.
          Option(value.toBoolean.toJson)
        // Integer and Long defaults stay JSON strings without being parsed.
        case PrimitiveType.Integer => Option(value.toJson)
        case PrimitiveType.Long => Option(value.toJson)
        // A non-numeric default makes the BigDecimal constructor throw NumberFormatException; a
        // default of "1.500" is emitted as "1.5".
        case PrimitiveType.Decimal => Option(new BigDecimal(value))
          .map(roundDecimal(mc.getRoundingMode, _, primitive.getName))
          .map(convertBig)
          .map(_.toJson)
        case _ => Option.empty
      })
  }

  def toHashableValue(value: JsValue): Option[String] = {
    value match {
      case x: JsString => Some(x.convertTo[String])
      // A string array is joined with commas, so ["a","b"] becomes "a,b"; a non-string element
      // makes the cast throw ClassCastException.
      case x: JsArray => Some(x.elements.map(x => x.asInstanceOf[JsString].convertTo[String]).mkString(","))
      case JsNull => Option.empty
      case _ => Some(value.compactPrint)
    }
  }

  def convertMicroflowResultValue(mc: MathContext,
                                  context: Context,
                                  value: Any): JsValue = {
    // Any other runtime type throws MatchError; longs and decimals become strings and dates become
    // milliseconds.
    value match {
      case object1: IDravivoObject => DravivoObjectConverter.convert(mc, context, object1)
      case array: java.lang.Iterable[_] =>
        // Each element must be an IDravivoObject, or the partial function throws MatchError.
        array.asScala.map {
          case object1: IDravivoObject => DravivoObjectConverter.convert(mc, context, object1)
        }.toJson
      case x: java.lang.Boolean => JsBoolean(x)
      case x: java.util.Date => JsNumber(x.getTime)
      case x: BigDecimal => JsString(convertBig(x))
      case x: String => JsString(x)
      case x: java.lang.Long => JsString(x.toString)
      case null => JsNull
    }
  }

  def convertDataRowValue(mc: MathContext,
                          context: Context,
                          row: IDataRow,
                          attribute: String): JsValue = {
    // The mapping is the same as for microflow results, except that Integer cells are also
    // accepted and sent as strings.
    row.getValue[Any](context, attribute) match {
      case x: java.lang.Boolean => JsBoolean(x)
      case x: java.util.Date => JsNumber(x.getTime)
      case x: BigDecimal => JsString(convertBig(x))
      case x: String => JsString(x)
      case x: java.lang.Long => JsString(x.toString)
      case x: Integer => JsString(x.toString)
      case null => JsNull
    }
  }

  def convertFeedbackValue(value: Any): JsValue = value match {
    case x: java.lang.Boolean => JsBoolean(x)
    // Unlike the other converters, integers here become JSON numbers.
    case x: java.lang.Integer => JsNumber(x.toString)
    case x: String            => JsString(x)
    // Sequence elements and map keys are assumed to be strings, and map values are converted
    // recursively.
    case x: Seq[_]            => x.asInstanceOf[Seq[String]].toJson
    case x: Map[_, _]         =>
      val strMap = x.asInstanceOf[Map[String, _]]
      JsObject(strMap.map(e => e._1 -> convertFeedbackValue(e._2)))
    case null                 => JsNull
  }

  private trait GetValue {
    /**
     * This is a polymorphic method, so one strategy object serves members of any value type A.
     */
    def apply[A](x: IDravivoObjectMember[A]): Option[A]
  }

  private def convertValue(mc: MathContext, member: IDravivoObjectMember[_],
                           getValue: GetValue): JsValue = member match {
    case x: DravivoBoolean => getValue(x).toJson
    case x: DravivoEnum => getValue(x).toJson
    case x: DravivoHashString => getValue(x).toJson
    case x: DravivoString => getValue(x).toJson
    case x: DravivoDecimal => getValue(x)
      .map(roundDecimal(mc.getRoundingMode, _, member.getName))
      .map(convertBig)
      .toJson
    case x: DravivoDateTime => getValue(x)
      .map(_.getTime)
      .toJson
    case x: DravivoAutoNumber => getValue(x)
      .map(_.toString)
      .toJson
    case x: DravivoInteger => getValue(x)
      .map(_.toString)
      .toJson
    case x: DravivoLong => getValue(x)
      .map(_.toString)
      .toJson
    // The get throws if the set value is absent; ids are sorted numerically, so "10","9" becomes
    // "9","10".
    case x: DravivoObjectReferenceSet => getValue(x).get
      .asScala
      .sortBy(_.toLong)
      .toJson
    case x: DravivoObjectReference => getValue(x)
      .toJson
    case _ => JsNull
  }

  private def convertBig(x: BigDecimal): String = {
    // For example, 1.2300 becomes "1.23" and 1E+3 becomes "1000", never exponent notation.
    x.stripTrailingZeros().toPlainString
  }

  private def fixActualValueTypeForMember[A](member: IDravivoObjectMember[A], value: Option[A]): Option[A] = {
    (member, value) match {
      // The pattern on the Option's content type is unchecked, so it matches on the member class
      // alone and then narrows any Number through intValue or longValue.
      case (_: DravivoInteger, v: Option[Number @unchecked]) =>
        v.map(_.intValue()).asInstanceOf[Option[A]]
      case (_: DravivoLong, v: Option[Number @unchecked]) =>
        v.map(_.longValue()).asInstanceOf[Option[A]]
      case _ =>
        value
    }
  }

  private def roundDecimal(rm: java.math.RoundingMode, x: BigDecimal, attName: String): BigDecimal = {
    // Only the rounding mode from the MathContext is used; a None result from DecimalUtils aborts
    // the whole conversion with a WebUIException that names the attribute.
    DecimalUtils.roundDecimal(x, rm)
      .getOrElse(throw new WebUIException(s"The decimal value of ${attName} is too big"))
  }
}
