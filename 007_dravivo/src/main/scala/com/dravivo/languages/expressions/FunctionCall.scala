/*
 * Evaluates built-in functions of the expression language by name. The public entry point turns
 * the Java parameter list into a Scala list, picks a function for the name and applies it to that
 * list. Rounding mode and math context come from the model runtime settings. Locale-dependent
 * parsing and formatting take the locale from the session's core through the context. Numeric
 * functions choose a conversion by ranking the parameter types, and an unknown name yields null
 * instead of an error.
 */
package com.dravivo.languages.expressions

import java.math.{BigDecimal => JBigDecimal, MathContext, RoundingMode}
import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util
import java.util.Locale

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.languages.expressions.Expr.PrimitiveType
import com.dravivo.languages.expressions.Expr.PrimitiveType._
import com.dravivo.languages.expressions.FunctionCallExceptionMessages.EmptyValueExceptionMessage
import com.dravivo.model.settings.ModelRuntimeSettings

import scala.collection.JavaConverters.asScalaBufferConverter
import scala.util.Try

private[expressions] object FunctionCall {
  type FunctionApplication = (List[Any] => Any)

  /**
   * The conversion happens once per call, so the selected functions only ever see an immutable
   * Scala list.
   */
  def apply(functionName: String, modelRuntimeSettings: ModelRuntimeSettings, context: Context, params: util.List[Any]): Any =
    FunctionCall(functionName, modelRuntimeSettings, context)(params.asScala.toList)

  /**
   * Several names share one implementation, e.g. currenciesEqual behaves exactly like floatsEqual.
   * Settings are read when the function is selected, except for pow, whose lambda reads the math
   * context when it is applied.
   */
  private def apply(functionName: String, modelRuntimeSettings: ModelRuntimeSettings, context: Context): FunctionApplication = functionName match {
    case "toFloat"              => toDecimal
    case "abs"                  => abs
    case "max"                  => max
    case "min"                  => min
    case "round"                => round(modelRuntimeSettings.getDecimalRoundingMode)
    case "floor"                => floor
    case "ceil"                 => ceil
    case "pow"                  => parameters => pow(modelRuntimeSettings.getDecimalMathContext)(parameters)
    case "floatsEqual"          => floatsEqual(modelRuntimeSettings.getDecimalRoundingMode)
    case "currenciesEqual"      => floatsEqual(modelRuntimeSettings.getDecimalRoundingMode)
    case "formatFloat"          => formatDecimal(context, modelRuntimeSettings.getDecimalRoundingMode)
    case "formatDecimal"        => formatDecimal(context, modelRuntimeSettings.getDecimalRoundingMode)
    case "parseFloat"           => FunctionCall.parseDecimal(context)
    case "parseDecimal"         => FunctionCall.parseDecimal(context)
    case _                      => _ => null
  }

  /**
   * The trailing arguments choose the variant. With none, the strict BigDecimal constructor throws
   * on bad text. A Number or null selects a default that is returned on failure, so
   * parseDecimal("abc", 0) gives 0. A null first parameter fails on toString.
   */
  private def parseDecimal(context: Context)(parameters: List[Any]): Any = {
    require(parameters.nonEmpty, "Parsing decimal: parameter list cannot be empty")
    val valueToParse: String = parameters.head.toString

    parameters.tail match {
      case Nil => new JBigDecimal(valueToParse)
      case (pattern: String) :: Nil => parseWithPattern(context, valueToParse, pattern)
      case (default: Number) :: Nil => parseWithDefault(valueToParse, default)
      case null :: Nil => parseWithDefault(valueToParse, null)
      case (pattern: String) :: (default: Number) :: Nil => parseWithPatternAndDefault(context, valueToParse, pattern, default)
      case (pattern: String) :: null :: Nil => parseWithPatternAndDefault(context, valueToParse, pattern, null)
      case _ => throwIllegalArgumentException("parseDecimal", parameters)
    }
  }

  /**
   * setParseBigDecimal makes the result a BigDecimal, not a Long or Double. DecimalFormat parses
   * from the start and may stop early, so trailing text is ignored, and text with no parsable
   * prefix throws ParseException.
   */
  def parseWithPattern(context: Context, x: String, pattern: String): Number = {
    val core: InternalCore = context.getSession.getComponent.core
    val format = new DecimalFormat(pattern, new DecimalFormatSymbols(core.getLocale(context)))
    format.setParseBigDecimal(true)
    format.parse(x)
  }

  /**
   * Any constructor failure returns the default unchanged, which may be null.
   */
  def parseWithDefault(x: String, defaultValue: Number): Number = {
    Try{ new JBigDecimal(x) }.getOrElse(defaultValue)
  }

  /**
   * A ParseException from parseObject is caught and replaced by the default. Like
   * parseWithPattern, it accepts text with trailing characters.
   */
  def parseWithPatternAndDefault(context: Context, x: String, pattern: String, defaultValue: Number) = {
    val core: InternalCore = context.getSession.getComponent.core
    val format = new DecimalFormat(pattern, new DecimalFormatSymbols(core.getLocale(context)))
    Try {
      format.setParseBigDecimal(true)
      format.parseObject(x)
    }.getOrElse(defaultValue)
  }

  /**
   * Exactly two shapes are accepted: number and pattern, which use the session locale, or number,
   * pattern and language tag. The locale's symbols set the separators, so 1234.5 with "#,##0.00"
   * and "de" gives "1.234,50".
   */
  private def formatDecimal(context: Context, roundingMode: RoundingMode)(parameters: List[Any]): Any = {
    def formatNumber(number: Number, pattern: String, locale: Locale): String = {
      val decimalFormat: DecimalFormat = new DecimalFormat(pattern, new DecimalFormatSymbols(locale))
      decimalFormat.setRoundingMode(roundingMode)
      decimalFormat.format(number)
    }

    parameters match {
      case (number: Number) :: (pattern: String) :: Nil =>
        val core: InternalCore = context.getSession.getComponent.core
        formatNumber(number, pattern, core.getLocale(context))

      case (number: Number) :: (pattern: String) :: (langTag: String) :: Nil =>
        formatNumber(number, pattern, Locale.forLanguageTag(langTag))

      case _ => throwIllegalArgumentException("formatDecimal", parameters)
    }
  }

  /**
   * Builds messages like "max(a, null) " followed by the optional detail, and never returns
   * normally.
   */
  private def throwIllegalArgumentException(functionName: String, parameters: List[Any], message: String = "") =
    throw new IllegalArgumentException(functionName + parameters.mkString("(", ", ", ")") + " " + message)

  /**
   * A Date first parameter switches to date mode, where every element is cast to Date and nulls
   * are rejected first. The reduce keeps the later date. Otherwise the highest-ranked type decides
   * the conversion, so max(3, 7L) ranks as Long and returns 7.
   */
  private def max(parameters: List[Any]): Any = {
    require(parameters.nonEmpty, "max: parameter list cannot be empty")
    if (parameters.head.isInstanceOf[java.util.Date]) {
      if (parameters.contains(null)) {
        throwIllegalArgumentException("max", parameters, EmptyValueExceptionMessage);
      }
      parameters.map(_.asInstanceOf[java.util.Date]).reduce((d1, d2) => if (d1 after d2) d1 else d2)
    } else {
      getMaxPrimitiveType(parameters) match {
        case Decimal =>
          parameters.map(x => new JBigDecimal(x.toString)).max
        case Long =>
          parameters.map(_.asInstanceOf[Number].longValue()).max
        case PrimitiveType.String =>
          parameters.map(_.toString: String).max

        case PrimitiveType.None =>
          throwIllegalArgumentException("max", parameters)
      }
    }
  }

  /**
   * Returns null for an empty list. The fold starts at Long, so a list of only Integer and Long
   * values ranks as Long. Any value not matched here, including null, Float, Short and Date, maps
   * to None. The result is whichever type has the greatest compareTo order.
   */
  def getMaxPrimitiveType(expressions: List[Any]): Expr.PrimitiveType = {
    if (expressions.isEmpty) {
      null
    } else {
      expressions.foldLeft(Long) { (acc, current) =>
        def maxPrimitiveType(acc: PrimitiveType, current: PrimitiveType): PrimitiveType = {
          if (current.compareTo(acc) > 0) {
            current
          } else {
            acc
          }
        }

        def getPrimitiveType(expr: Any): PrimitiveType = expr match {
          case l: Long => Long
          case a: Integer => Long
          case b: JBigDecimal => Decimal
          case b: Double => Decimal
          case s: String => PrimitiveType.String
          case _ => None
        }

        maxPrimitiveType(acc, getPrimitiveType(current))
      }
    }
  }

  /**
   * Mirrors max. For equal dates the reduce keeps the earlier element in the list.
   */
  private def min(parameters: List[Any]): Any = {
    require(parameters.nonEmpty, "min: parameter list cannot be empty")
    if (parameters.head.isInstanceOf[java.util.Date]) {
      if (parameters.contains(null)) {
        throwIllegalArgumentException("min", parameters, EmptyValueExceptionMessage);
      }
      parameters.map(_.asInstanceOf[java.util.Date]).reduce((d1, d2) => if (d1 after d2) d2 else d1)
    } else {
      getMaxPrimitiveType(parameters) match {
        case Decimal =>
          parameters.map(x => new JBigDecimal(x.toString)).min
        case Long =>
          parameters.map(_.asInstanceOf[Number].longValue()).min
        case PrimitiveType.String =>
          parameters.map(_.toString: String).min

        case PrimitiveType.None =>
          throwIllegalArgumentException("min", parameters)
      }
    }
  }

  /**
   * The rank is computed over all parameters, but only the head is converted and returned.
   */
  private def abs(parameters: List[Any]): Any = {
    require(parameters.nonEmpty, "abs: parameter list cannot be empty")
    getMaxPrimitiveType(parameters) match {
      case Decimal =>
        new JBigDecimal(parameters.head.toString).abs
      case Long =>
        Math.abs(parameters.head.asInstanceOf[Number].longValue())

      case _ => throwIllegalArgumentException("abs", parameters)
    }
  }

  /**
   * Exactly two values compare numerically. A third argument must be a Long: both values are then
   * rounded to that scale with the configured mode and compared, so 1.004 and 1.0 with precision 2
   * under HALF_UP both become 1.00.
   */
  private def floatsEqual(roundingMode: RoundingMode)(parameters: List[Any]): Any = {
    def roundTo(a: Any, precision: Long) = {
      toBigDecimal(a).setScale(precision.toInt, roundingMode)
    }
    parameters match {
      // compareTo ignores scale, so 1.0 and 1.00 match even without a precision.
      case x :: y :: Nil                      => toBigDecimal(x).compareTo(toBigDecimal(y)) == 0
      case x :: y :: (precision: Long) :: Nil => roundTo(x, precision).equals(roundTo(y, precision))

      case _ => throwIllegalArgumentException("floatsEqual", parameters)
    }
  }

  /**
   * Returns a long, e.g. -1.5 gives -2.
   */
  private def floor(parameters: List[Any]) = {
    require(parameters.nonEmpty, "floor: parameter list cannot be empty")
    roundWithMode(toBigDecimal(parameters.head), RoundingMode.FLOOR)
  }

  /**
   * Rounds to scale 0 with the given mode and returns a long, e.g. 2.1 with CEILING gives 3.
   */
  private def roundWithMode(value: Any, roundingMode: RoundingMode) =
     value match {
       case x: JBigDecimal => x.setScale(0, roundingMode).longValue()
       case x: Long => x
     }

  private def ceil(parameters: List[Any]) = {
    require(parameters.nonEmpty, "ceil: parameter list cannot be empty")
    roundWithMode(toBigDecimal(parameters.head), RoundingMode.CEILING)
  }

  /**
   * No precision, or a precision of 0, returns a long. Any other precision returns a BigDecimal at
   * that scale, e.g. 2.345 with 2 under HALF_UP gives 2.35.
   */
  private def round(roundingMode: RoundingMode)(parameters: List[Any]): Number = {
    require(parameters.nonEmpty, "round: parameter list cannot be empty")
    val d = toBigDecimal(parameters.head)
    parameters.tail match {
      case Nil                                      => roundWithMode(d, roundingMode)
      case (precision: Number) :: Nil if precision.intValue() == 0 => roundWithMode(d, roundingMode)
      case (precision: Number) :: Nil               => d.setScale(precision.intValue(), roundingMode)

      case _ => throwIllegalArgumentException("round", parameters)
    }
  }

  /**
   * A null value throws NullPointerException from toString.
   */
  def toBigDecimal(value: Any): JBigDecimal =  value match {
    case x: JBigDecimal => x
    case x => new JBigDecimal(x.toString) // Double is converted using string representation to avoid noise
  }

  /**
   * A BigDecimal exponent goes through double Math.pow, so 2 to the 0.5 carries only double
   * precision. Other Number exponents are taken with intValue and raised exactly, subject to the
   * math context.
   */
  private def pow(mathContext: MathContext)(parameters: List[Any]) = {
    parameters match {
      case (x: Number) :: (p: JBigDecimal) :: Nil => new JBigDecimal(Math.pow(x.doubleValue(), p.doubleValue()).toString)
      case (x: Number) :: (p: Number) :: Nil => new JBigDecimal(x.toString).pow(p.intValue(), mathContext)

      case _ => throwIllegalArgumentException("pow", parameters)
    }
  }

  /**
   * Only the first parameter is converted, any further ones are ignored, and an empty list throws.
   */
  private def toDecimal(parameters: List[Any]) = {
    parameters.headOption match {
      case Some(d) => toBigDecimal(d)
      case _ => throwIllegalArgumentException("toFloat", parameters)
    }
  }
}

object FunctionCallExceptionMessages
{
  /**
   * Appended to max and min errors when date mode meets a null.
   */
  val EmptyValueExceptionMessage = "all input values should be non empty";
}
