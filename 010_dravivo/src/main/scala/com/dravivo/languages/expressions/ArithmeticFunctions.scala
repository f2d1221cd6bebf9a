/*
 * Implements the numeric built-in functions of the expression language. Each function matches on
 * the number and runtime types of its arguments. Functions that take an EvaluationContext read its
 * locale, rounding mode or math context. Rounding of decimals goes through roundWithMode, which
 * returns a LongValue at scale zero and a DecimalValue otherwise. The functions min and max use
 * the TypedSeq extractors to choose a comparison that suits the element type.
 */
package com.dravivo.languages.expressions

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import com.dravivo.basis.value.DateTimeValue
import com.dravivo.basis.value.DecimalValue
import com.dravivo.basis.value.LongValue
import com.dravivo.basis.value.DravivoValue
import com.dravivo.basis.value.NumberValue
import com.dravivo.basis.value.StringValue
import com.dravivo.languages.expressions.FunctionCallExpr.Eval
import com.dravivo.languages.expressions.FunctionCallExpr.Fn

import scala.reflect.ClassTag

object ArithmeticFunctions {
  def abs: Eval = Eval {
    case Seq(value: LongValue)    => LongValue.of(value.value.abs)
    case Seq(value: DecimalValue) => DecimalValue.of(value.value.abs)
  }

  def ceil: Eval = Eval {
    // With scale zero the result becomes a LongValue, so 2.1 gives 3 and -2.1 gives -2; a
    // LongValue has no fraction and is returned unchanged.
    case Seq(value: DecimalValue) => roundWithMode(value.value, RoundingMode.CEILING)
    case Seq(value: LongValue)    => value
  }

  def floor: Eval = Eval {
    case Seq(value: DecimalValue) => roundWithMode(value.value, RoundingMode.FLOOR)
    case Seq(value: LongValue)    => value
  }

  def formatDecimal(context: EvaluationContext): Fn = {
    case Seq(NumberValue(numberToFormat), pattern: StringValue) =>
      formatDecimal(numberToFormat, pattern.value, context.locale, context.roundingMode)

    case Seq(NumberValue(numberToFormat), pattern: StringValue, languageTag: StringValue) =>
      formatDecimal(numberToFormat, pattern.value, Locale.forLanguageTag(languageTag.value), context.roundingMode)
  }

  def max: Eval = Eval {
    // Longs is tried before Numbers, so an all-long input keeps long comparison and a LongValue
    // result; mixed long and decimal input is compared as decimals. On ties the earlier value
    // wins, and an empty argument list matches no typed case.
    case TypedSeq.Longs(values)     => values.reduce((v1, v2) => if (v1.value >= v2.value) v1 else v2)
    case TypedSeq.Numbers(values)   =>
      values.reduce((v1, v2) => if (v1.toDecimal.compareTo(v2.toDecimal) >= 0) v1 else v2)
    case TypedSeq.DateTimes(values) =>
      values.reduce((v1, v2) => if (v1.value.after(v2.value)) v1 else v2)
    // This is reached only when no typed case matched, for example when an empty value is mixed
    // in; other mismatches fall through unmatched.
    case seq if seq.contains(DravivoValue.empty) =>
      throw new IllegalArgumentException("All input values should be non empty for function max: " + seq.mkString(", "))
  }

  def min: Eval = Eval {
    // Because of the `>=` test, the later of two equal values is kept.
    case TypedSeq.Longs(values)     => values.reduce((v1, v2) => if (v1.value >= v2.value) v2 else v1)
    case TypedSeq.Numbers(values)   =>
      values.reduce((v1, v2) => if (v1.toDecimal.compareTo(v2.toDecimal) >= 0) v2 else v1)
    case TypedSeq.DateTimes(values) =>
      values.reduce((v1, v2) => if (v1.value.after(v2.value)) v2 else v1)
    case seq if seq.contains(DravivoValue.empty) =>
      throw new IllegalArgumentException("All input values should be non empty for function min: " + seq.mkString(", "))
  }

  def pow(context: EvaluationContext): Fn = {
    // A decimal exponent goes through double arithmetic, while a long exponent uses exact
    // BigDecimal.pow under the context's MathContext, so 2 and LongValue 10 give 1024.
    case Seq(NumberValue(base), power: DecimalValue) =>
      DecimalValue(Math.pow(base.doubleValue(), power.value.doubleValue()))
    case Seq(value: NumberValue, power: LongValue)   =>
      DecimalValue.of(value.toDecimal.pow(power.value.toInt, context.mathContext))
  }

  def round(context: EvaluationContext): Fn = {
    case Seq(value: DecimalValue)                  => roundWithMode(value.value, context.roundingMode)
    // Precision 2 under HALF_UP turns 1.234 into DecimalValue 1.23, while precision 0 yields a
    // LongValue.
    case Seq(value: DecimalValue, precision: LongValue) =>
      roundWithMode(value.value, context.roundingMode, precision.value.toInt)
    case Seq(value: LongValue)                     => value
    case Seq(value: LongValue, _: LongValue)       => value
  }

  private def formatDecimal(
    number:       Number,
    pattern:      String,
    locale:       Locale,
    roundingMode: RoundingMode
  ): DravivoValue = {
    // The locale's symbols choose the separators, so "#,##0.00" applied to 1234.5 under a German
    // locale gives "1.234,50".
    val decimalFormat = new DecimalFormat(pattern, new DecimalFormatSymbols(locale))
    decimalFormat.setRoundingMode(roundingMode)
    StringValue.of(decimalFormat.format(number))
  }

  private def roundWithMode(value: java.math.BigDecimal, roundingMode: RoundingMode, scale: Int = 0): NumberValue = {
    if (scale == 0)
      LongValue.of(value.setScale(0, roundingMode).longValue)
    else
      DecimalValue.of(value.setScale(scale, roundingMode))
  }

  // Matches a non-empty sequence whose elements are all of type A
  private class TypedSeq[A <: DravivoValue: ClassTag] {
    def unapply(values: Seq[DravivoValue]) = {
      // The ClassTag lets the pattern test against the erased A. Equal sizes prove that no element
      // was dropped.
      val seq = values.collect { case value: A => value }
      if (seq.nonEmpty && seq.size == values.size) Some(seq) else None
    }
  }

  private object TypedSeq {
    val Longs = new TypedSeq[LongValue]
    val Numbers = new TypedSeq[NumberValue]
    val DateTimes = new TypedSeq[DateTimeValue]
  }
}
