/*
 * Implements the expression language's string functions, each mapping an argument list to one
 * result by matching on argument count and types. Most are built with Eval, while the parse and
 * toString members take an EvaluationContext so that locale, decimal symbols and time zone come
 * from the evaluation. The AnyString extractor lets the first argument be a string or the empty
 * value. Parsing functions throw on bad input unless a trailing fallback argument is given, which
 * is returned instead.
 */
package com.dravivo.languages.expressions

import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Matcher

import com.dravivo.basis.value._
import com.dravivo.languages.expressions.FunctionCallExpr.{Eval, Fn}
import com.dravivo.util.URLEncoder
import com.dravivo.util.timezone.TimeZoneUtil

import scala.util.Try

object StringFunctions {

  // Matches string values; an empty value counts as the empty string.
  private object AnyString {
    def unapply(value: DravivoValue): Option[String] =
      value match {
        case StringValue(v) => Some(v)
        case EmptyValue => Some("")
        case _ => None
      }
  }

  def contains: Eval = Eval {
    case Seq(AnyString(s), StringValue(sub)) => BooleanValue(s.contains(sub))
  }

  def endsWith: Eval = Eval {
    case Seq(AnyString(s), StringValue(suffix)) => BooleanValue(s.endsWith(suffix))
  }

  def find: Eval = Eval {
    // indexOf yields -1 when sub is absent; the Long start index is narrowed with toInt.
    case Seq(AnyString(s), StringValue(sub)) => LongValue.of(s.indexOf(sub).toLong)
    case Seq(AnyString(s), StringValue(sub), LongValue(from)) => LongValue.of(s.indexOf(sub, from.toInt).toLong)
  }

  def findLast: Eval = Eval {
    case Seq(AnyString(s), StringValue(sub)) => LongValue.of(s.lastIndexOf(sub).toLong)
    case Seq(AnyString(s), StringValue(sub), LongValue(from)) => LongValue.of(s.lastIndexOf(sub, from.toInt).toLong)
  }

  def isMatch: Eval = Eval {
    // String.matches needs the whole string to match, so "abc" against "b" gives false.
    case Seq(AnyString(s), StringValue(pattern)) => BooleanValue(s.matches(pattern))
  }

  def length: Eval = Eval {
    case Seq(AnyString(s)) => LongValue.of(s.length.toLong)
  }

  def parseInteger: Eval = Eval {
    // Without a fallback, an unparsable string throws from toLong; the two-argument forms catch
    // that and return the fallback instead.
    case Seq(AnyString(s)) => LongValue.of(s.toLong)
    case Seq(AnyString(s), EmptyValue) => Try(LongValue.of(s.toLong)).getOrElse(EmptyValue)
    case Seq(AnyString(s), or @ LongValue(_)) => Try(LongValue.of(s.toLong)).getOrElse(or)
  }

  def parseDecimal(context: EvaluationContext): Fn = {
    // get throws when the text is not a decimal; the later cases differ only in returning the
    // supplied fallback.
    case Seq(AnyString(s)) => DecimalValue(s).get
    case Seq(AnyString(s), EmptyValue) => DecimalValue(s).getOrElse(EmptyValue)
    case Seq(AnyString(s), or @ NumberValue(_)) => DecimalValue(s).getOrElse(or)

    // The pattern is read with the decimal symbols of the context's locale.
    case Seq(AnyString(s), StringValue(pattern)) => DecimalValue(s, pattern, context.getDecimalFormatSymbols(context.locale)).get
    case Seq(AnyString(s), StringValue(pattern), EmptyValue) =>
      DecimalValue(s, pattern, context.getDecimalFormatSymbols(context.locale)).getOrElse(EmptyValue)
    case Seq(AnyString(s), StringValue(pattern), or @ NumberValue(_)) =>
      DecimalValue(s, pattern, context.getDecimalFormatSymbols(context.locale)).getOrElse(or)
  }

  def parseDateTime(context: EvaluationContext): Fn = {
    case parameters =>
      parseDateTime(parameters, inUTC = false, context)
  }

  def parseDateTimeUTC(context: EvaluationContext): Fn = {
    case parameters =>
      parseDateTime(parameters, inUTC = true, context)
  }

  private def parseDateTime(parameters: Seq[DravivoValue], inUTC: Boolean, context: EvaluationContext): DravivoValue = {
    parameters match {
      // This two-argument form lets parse errors propagate; only the forms with a trailing empty
      // or date-time fallback absorb them.
      case Seq(AnyString(s), StringValue(pattern)) =>
        parse(s, pattern, inUTC, context)

      case Seq(AnyString(s), StringValue(pattern), EmptyValue) =>
        Try(parse(s, pattern, inUTC, context)).getOrElse(EmptyValue)

      case Seq(AnyString(s), StringValue(pattern), or: DateTimeValue) =>
        Try(parse(s, pattern, inUTC, context)).getOrElse(or)
    }
  }

  private def parse(value: String, pattern: String, inUTC: Boolean, context: EvaluationContext): DateTimeValue = {
    // A fresh formatter per call means no formatter is shared between evaluations.
    val dateFormat = new SimpleDateFormat(pattern, context.locale)
    // The zone must be set before parsing, because parse reads the text's fields in that zone;
    // inUTC selects the zone TimeZoneUtil returns.
    dateFormat.setTimeZone(TimeZoneUtil.timeZone(context.getContext, inUTC))
    DateTimeValue.of(dateFormat.parse(value))
  }

  def replaceAll: Eval = Eval {
    case Seq(AnyString(s), StringValue(from), StringValue(to)) =>
      // from is a regular expression, while quoteReplacement makes $ and \ in to literal, so to
      // "$1" inserts the text $1 rather than a group.
      StringValue.of(s.replaceAll(from, Matcher.quoteReplacement(to)))
  }

  def replaceFirst: Eval = Eval {
    case Seq(AnyString(s), StringValue(from), StringValue(to)) =>
      StringValue.of(s.replaceFirst(from, Matcher.quoteReplacement(to)))
  }

  def startsWith: Eval = Eval {
    case Seq(AnyString(s), StringValue(prefix)) => BooleanValue(s.startsWith(prefix))
  }

  def substring: Eval = Eval {
    case Seq(AnyString(s), LongValue(start)) =>
      StringValue.of(s.substring(start.toInt))
    case Seq(AnyString(s), LongValue(start), LongValue(count)) =>
      // The third argument is a length, not an end index: ("hello", 1, 3) takes indices 1 to 4 and
      // gives "ell".
      StringValue.of(s.substring(start.toInt, (start + count).toInt))
  }

  def toLowerCase: Eval = Eval {
    // A fixed locale makes case conversion independent of the default locale.
    case Seq(AnyString(s)) => StringValue.of(s.toLowerCase(Locale.ENGLISH))
  }

  /**
   * No case matches a StringValue argument.
   */
  def toString(context: EvaluationContext): Fn = {
    case Seq(EmptyValue) => StringValue.empty
    case Seq(n @ NumberValue(_)) => StringValue.of(n.stringValue)
    case Seq(b @ BooleanValue(_)) => StringValue.of(b.stringValue)
    case Seq(e @ EnumerationValue(_)) => StringValue.of(e.stringValue)
    case Seq(e @ DateTimeValue(_)) =>
      // Date-times are formatted in the context's local zone, not UTC.
      StringValue.of(DateTimeFunctions.formatDateTime(e, inUTC = false, context).stringValue)
  }

  def toUpperCase: Eval = Eval {
    case Seq(AnyString(s)) => StringValue.of(s.toUpperCase(Locale.ENGLISH))
  }

  def trim: Eval = Eval {
    case Seq(AnyString(s)) => StringValue.of(s.trim)
  }

  def urlEncode: Eval = Eval {
    case Seq(AnyString(s)) => StringValue.of(URLEncoder.encode(s))
  }

  def urlDecode: Eval = Eval {
    // Decodes as UTF-8, and java.net.URLDecoder turns "+" into a space.
    case Seq(AnyString(s)) => StringValue.of(URLDecoder.decode(s, "UTF-8"))
  }
}
