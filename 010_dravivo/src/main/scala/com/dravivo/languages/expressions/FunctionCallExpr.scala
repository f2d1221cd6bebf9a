/*
 * Evaluates a named function call in the expression language. When the node is built, the name is
 * looked up in a fixed table in the companion object. An unknown name maps to a function that
 * throws on any input. At evaluation time every argument is evaluated first, and the table entry
 * is given the evaluation context to get a partial function over the argument values. Argument
 * lists that no case matches fall back to `error`, which throws an `ExpressionException` carrying
 * the call's source position.
 */
package com.dravivo.languages.expressions

import java.security.SecureRandom

import com.dravivo.basis.value._
import com.dravivo.languages.expressions.ArithmeticFunctions._
import com.dravivo.languages.expressions.DateTimeFunctions._
import com.dravivo.languages.expressions.FunctionCallExpr._
import com.dravivo.languages.expressions.StringFunctions._

import scala.collection.immutable.IndexedSeq

/**
 * `start` is in a second parameter list, so case-class equality and pattern matching compare only
 * the name and the parameters, not the source position.
 */
case class FunctionCallExpr(functionName: String, parameters: IndexedSeq[Expr])(start: SourceRef) extends Expr(start) {

  @throws[Exception]
  override def evaluateExpression(context: EvaluationContext, microflowVariables: scala.collection.Map[String, DravivoValue]): DravivoValue = {
    // All arguments are evaluated left to right before the function is chosen, so no function here
    // short-circuits. An exception from any argument propagates unchanged.
    val args = Seq.tabulate(parameters.size) { i =>
      parameters(i).evaluate(context, microflowVariables)
    }
    // If no case accepts the values, `error` receives them. For example, `not` applied to a string
    // value reaches the "Incorrect arguments" branch.
    function(context).applyOrElse(args, error)
  }

  // Fallback for argument lists that the selected function does not accept
  private def error: Fn = {
    // This branch is reached only when the function has no case for an empty list. `random`
    // accepts `Nil`, so `random()` never gets here.
    case Nil ⇒
      throw new ExpressionException(start, s"Parameter list cannot be empty for function $functionName")
    case x ⇒
      throw new ExpressionException(start, s"Incorrect arguments for function $functionName: " + x.mkString(", "))
  }

  /**
   * The case is total, so `error` is never consulted for an unknown name, even with no arguments.
   */
  private def unknownFunction: Eval = Eval {
    case _ ⇒
      throw new ExpressionException(start, s"Unknown function: $functionName")
  }

  /**
   * The lookup runs once per node at construction, but an unknown name only fails when the node is
   * evaluated.
   */
  private val function = functionMap.getOrElse(functionName, unknownFunction)

  /**
   * Renders the call as `name(arg1, arg2)`, or `name()` when there are no parameters.
   */
  override def toString(): String = parameters.map(_.toString).mkString(s"$functionName(", ", ", ")")
}

object FunctionCallExpr {

  private[expressions] type Fn = PartialFunction[Seq[DravivoValue], DravivoValue]
  private[expressions] type Eval = EvaluationContext => Fn

  // Wraps a function that does not depend on the evaluation context
  private[expressions] object Eval {
    /**
     * Ignores the context and always returns the same partial function.
     */
    def apply(fn: Fn): Eval = _ => fn
  }

  /**
   * Values are functions of the context. Methods that take a context are eta-expanded with `_`,
   * and the others are already `Eval`s.
   */
  private val functionMap: Map[String, EvaluationContext => PartialFunction[Seq[DravivoValue], DravivoValue]] = Map(
    "abs" → abs,
    "ceil" → ceil,
    "floor" → floor,
    "formatDecimal" → formatDecimal _,
    "max" → max,
    "min" → min,
    "pow" → pow _,
    "round" → round _,

    "contains" → contains,
    "endsWith" → endsWith,
    "find" → find,
    "findLast" → findLast,
    "isMatch" → isMatch,
    "length" → length,
    "parseDecimal" → parseDecimal _,
    "parseDateTime" → parseDateTime _,
    "parseDateTimeUTC" → parseDateTimeUTC _,
    "parseInteger" → parseInteger,
    "replaceAll" → replaceAll,
    "replaceFirst" → replaceFirst,
    "startsWith" → startsWith,
    "substring" → substring,
    "toLowerCase" → toLowerCase,
    "toString" → ((ctx: EvaluationContext) ⇒ StringFunctions.toString(ctx)),
    "toUpperCase" → toUpperCase,
    "trim" → trim,
    "urlEncode" → urlEncode,
    "urlDecode" → urlDecode,

    "addDays" → addDays _,
    "addDaysUTC" → addDaysUTC _,
    "addHours" → addHours _,
    "addMilliseconds" → addMilliseconds _,
    "addMinutes" → addMinutes _,
    "addMonths" → addMonths _,
    "addMonthsUTC" → addMonthsUTC _,
    "addSeconds" → addSeconds _,
    "addWeeks" → addWeeks _,
    "addWeeksUTC" → addWeeksUTC _,
    "addYears" → addYears _,
    "addYearsUTC" → addYearsUTC _,
    "calendarMonthsBetween" → calendarMonthsBetween _,
    "calendarYearsBetween" → calendarYearsBetween _,
    "dateTime" → ((ctx: EvaluationContext) ⇒ dateTime(ctx)),
    "dateTimeToEpoch" → dateTimeToEpoch,
    "dateTimeUTC" → dateTimeUTC _,
    "daysBetween" → daysBetween _,
    "epochToDateTime" → epochToDateTime,
    "formatDate" → formatDate _,
    "formatDateTime" → ((ctx: EvaluationContext) ⇒ formatDateTime(ctx)),
    "formatDateTimeUTC" → formatDateTimeUTC _,
    "formatDateUTC" → formatDateUTC _,
    "formatTime" → formatTime _,
    "formatTimeUTC" → formatTimeUTC _,
    "hoursBetween" → hoursBetween _,
    "millisecondsBetween" → millisecondsBetween _,
    "minutesBetween" → minutesBetween _,
    "secondsBetween" → secondsBetween _,
    "trimToDays" → trimToDays _,
    "trimToDaysUTC" → trimToDaysUTC _,
    "trimToHours" → trimToHours _,
    "trimToHoursUTC" → trimToHoursUTC _,
    "trimToMinutes" → trimToMinutes _,
    "trimToMonths" → trimToMonths _,
    "trimToMonthsUTC" → trimToMonthsUTC _,
    "trimToSeconds" → trimToSeconds _,
    "trimToYears" → trimToYears _,
    "trimToYearsUTC" → trimToYearsUTC _,
    "weeksBetween" → weeksBetween _,

    "getCaption" → getCaption _,
    "getKey" → getKey,
    "isNew" → isNew,
    "not" → not,
    "random" → random
  )

  /**
   * Needs the context to translate the caption key. An `EmptyValue` gives an empty string, and any
   * other argument list goes to `error`.
   */
  private def getCaption(context: EvaluationContext): Fn = {
    case Seq(enumValue: EnumerationValue) ⇒
      StringValue(context.internationalize(enumValue.value.getI18NCaptionKey))
    case Seq(EmptyValue) ⇒ StringValue.empty
  }

  private def getKey: Eval = Eval {
    case Seq(enumValue: EnumerationValue) ⇒
      StringValue.of(enumValue.value.getIdentifier)
    case Seq(EmptyValue) ⇒ StringValue.empty
  }

  /**
   * Accepts only an `ObjectValue`, so an `EmptyValue` goes to `error`.
   */
  private def isNew: Eval = Eval {
    case Seq(objectValue: ObjectValue) =>
      BooleanValue(objectValue.value.isNew)
  }

  private def random: Eval = Eval {
    case Nil =>
      // Returns a decimal in the range [0, 1).
      DecimalValue(secureRandom.nextDouble())
  }

  private def not: Eval = Eval {
    case Seq(bool: BooleanValue) =>
      BooleanValue(!bool.value)
  }

  /**
   * One instance is shared by all calls. It is initialized after `functionMap`, but it is read
   * only when `random` is applied.
   */
  private val secureRandom = new SecureRandom()

}
