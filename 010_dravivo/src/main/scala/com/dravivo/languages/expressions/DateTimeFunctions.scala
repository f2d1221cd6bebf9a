/*
 * Implements the expression language's date and time functions. Each public method takes an
 * EvaluationContext and returns a partial function that matches only the argument shapes it
 * supports. Most of them work through a fresh Calendar from newCalendar, whose zone comes from
 * TimeZoneUtil and the inUTC flag and whose locale comes from the context. Because of that, one
 * instant can map to different calendar fields in the plain and UTC variants. Constructing,
 * adding, trimming and formatting go through that Calendar, while the "between" functions divide
 * raw millisecond differences or compare LocalDates.
 */
package com.dravivo.languages.expressions

import com.dravivo.basis.action.Context
import com.dravivo.basis.value._
import com.dravivo.languages.expressions.FunctionCallExpr._
import com.dravivo.modelstorage.MxDateFormat
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.util.timezone.TimeZoneUtil

import java.math.BigDecimal
import java.text.{DateFormat, SimpleDateFormat}
import java.time.{LocalDate, Period, ZoneId}
import java.util.{Calendar, Date}

object DateTimeFunctions {

  /**
   * Pairs a Calendar field constant with the value dateTime resets that field to when fewer
   * arguments are given; name is what toString shows in dateTime's error message.
   */
  sealed abstract private[expressions] class TimeUnit(name: String, val unit: Int, val defaultValue: Int) {
    override def toString: String = name
  }

  private[expressions] object TimeUnit {
    case object Year extends TimeUnit("year", Calendar.YEAR, 1)

    case object Month extends TimeUnit("month", Calendar.MONTH, 0)

    case object Week extends TimeUnit("week", Calendar.WEEK_OF_YEAR, 1)

    case object Day extends TimeUnit("day", Calendar.DAY_OF_MONTH, 1)

    case object Hour extends TimeUnit("hour", Calendar.HOUR_OF_DAY, 0)

    case object Minute extends TimeUnit("minute", Calendar.MINUTE, 0)

    case object Second extends TimeUnit("second", Calendar.SECOND, 0)

    case object Millisecond extends TimeUnit("millisecond", Calendar.MILLISECOND, 0)

    /**
     * Order matches dateTime's argument positions: year, month, day, hour, minute, second,
     * millisecond. Week is absent, so dateTime never sets it and it is reached only through
     * addWeeks and addWeeksUTC.
     */
    private[DateTimeFunctions] val Elements = Seq(Year, Month, Day, Hour, Minute, Second, Millisecond)
  }

  /**
   * Each add function matches exactly one DateTimeValue and one LongValue. The UTC variants change
   * only the calendar zone, which matters for day units and larger: in a zone with daylight
   * saving, adding one day keeps the local clock time, whereas in UTC it is always 24 hours.
   */
  def addDays(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Day, inUTC = false, context)) }

  def addDaysUTC(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Day, inUTC = true, context)) }

  def addHours(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Hour, inUTC = false, context)) }

  def addMilliseconds(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Millisecond, inUTC = false, context)) }

  def addMinutes(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Minute, inUTC = false, context)) }

  def addMonths(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Month, inUTC = false, context)) }

  def addMonthsUTC(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Month, inUTC = true, context)) }

  def addSeconds(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Second, inUTC = false, context)) }

  def addWeeks(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Week, inUTC = false, context)) }

  def addWeeksUTC(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Week, inUTC = true, context)) }

  def addYears(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Year, inUTC = false, context)) }

  def addYearsUTC(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue, amount: LongValue) => DateTimeValue.of(addTime(value.value, amount.value, TimeUnit.Year, inUTC = true, context)) }

  /**
   * Compares only the local dates, ignoring time of day. toTotalMonths counts whole months, so the
   * 31st of one month to the 30th of the month two later gives 1, because Period yields 1 month
   * and 30 days. The absolute value makes argument order irrelevant.
   */
  def calendarMonthsBetween(context: EvaluationContext): Fn = { case Seq(date1: DateTimeValue, date2: DateTimeValue) => LongValue.of(periodBetween(getZoneIdFromContext(context), date1.value, date2.value).toTotalMonths.abs) }

  /**
   * getYears drops the leftover months and days, so a span of 1 year 11 months gives 1.
   */
  def calendarYearsBetween(context: EvaluationContext): Fn = { case Seq(date1: DateTimeValue, date2: DateTimeValue) => LongValue.of(periodBetween(getZoneIdFromContext(context), date1.value, date2.value).getYears.toLong.abs) }

  /**
   * Arguments are positional per TimeUnit.Elements; see the three-argument dateTime for defaults
   * and validation.
   */
  def dateTime(context: EvaluationContext): Fn = { case parameters => dateTime(parameters, inUTC = false, context) }

  /**
   * Milliseconds since the epoch, read straight from the Date, so no zone is involved.
   */
  def dateTimeToEpoch: Eval = Eval { case Seq(value: DateTimeValue) => LongValue.of(value.value.getTime) }

  def dateTimeUTC(context: EvaluationContext): Fn = { case parameters => dateTime(parameters, inUTC = true, context) }

  /**
   * The result is a DecimalValue, not a whole count: 36 hours gives 1.5. Because it divides by a
   * fixed 86,400,000 ms, a 23-hour daylight-saving day gives less than 1.
   */
  def daysBetween(context: EvaluationContext): Fn = { case Seq(date1: DateTimeValue, date2: DateTimeValue) => absoluteDateDifference(date1.value, date2.value, 24 * 60 * 60 * 1000L, context) }

  def epochToDateTime: Eval = Eval { case Seq(value: LongValue) => DateTimeValue.of(new Date(value.value)) }

  def formatDate(context: EvaluationContext): Fn = { case Seq(v: DateTimeValue) => formatDate(v, inUTC = false, context) }

  /**
   * Accepts one DateTimeValue, or a DateTimeValue plus a SimpleDateFormat pattern string; dispatch
   * happens in formatDateTimeWithCalendar.
   */
  def formatDateTime(context: EvaluationContext): Fn = { case parameters => formatDateTime(parameters, inUTC = false, context) }

  def formatDateTimeUTC(context: EvaluationContext): Fn = { case parameters => formatDateTime(parameters, inUTC = true, context) }

  def formatDateUTC(context: EvaluationContext): Fn = { case Seq(v: DateTimeValue) => formatDate(v, inUTC = true, context) }

  def formatTime(context: EvaluationContext): Fn = { case Seq(v: DateTimeValue) => formatTime(v, inUTC = false, context) }

  def formatTimeUTC(context: EvaluationContext): Fn = { case Seq(v: DateTimeValue) => formatTime(v, inUTC = true, context) }

  def hoursBetween(context: EvaluationContext): Fn = { case Seq(date1: DateTimeValue, date2: DateTimeValue) => absoluteDateDifference(date1.value, date2.value, 60 * 60 * 1000L, context) }

  def millisecondsBetween(context: EvaluationContext): Fn = { case Seq(date1: DateTimeValue, date2: DateTimeValue) => absoluteDateDifference(date1.value, date2.value, 1, context) }

  def minutesBetween(context: EvaluationContext): Fn = { case Seq(date1: DateTimeValue, date2: DateTimeValue) => absoluteDateDifference(date1.value, date2.value, 60 * 1000L, context) }

  def secondsBetween(context: EvaluationContext): Fn = { case Seq(date1: DateTimeValue, date2: DateTimeValue) => absoluteDateDifference(date1.value, date2.value, 1000L, context) }

  /**
   * Each trim function returns the Calendar's instant wrapped again as a DateTimeValue; the
   * trimming happens in the zone chosen by inUTC.
   */
  def trimToDays(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToDays(value.value, inUTC = false, context).getTime) }

  def trimToDaysUTC(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToDays(value.value, inUTC = true, context).getTime) }

  def trimToHours(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToHours(value.value, inUTC = false, context).getTime) }

  def trimToHoursUTC(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToHours(value.value, inUTC = true, context).getTime) }

  def trimToMinutes(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToMinutes(value.value, inUTC = false, context).getTime) }

  def trimToMonths(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToMonths(value.value, inUTC = false, context).getTime) }

  def trimToMonthsUTC(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToMonths(value.value, inUTC = true, context).getTime) }

  def trimToSeconds(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToSeconds(value.value, inUTC = false, context).getTime) }

  def trimToYears(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToYears(value.value, inUTC = false, context).getTime) }

  def trimToYearsUTC(context: EvaluationContext): Fn = { case Seq(value: DateTimeValue) => DateTimeValue.of(trimToYears(value.value, inUTC = true, context).getTime) }

  def weeksBetween(context: EvaluationContext): Fn = { case Seq(date1: DateTimeValue, date2: DateTimeValue) => absoluteDateDifference(date1.value, date2.value, 7 * 24 * 60 * 60 * 1000L, context) }

  /**
   * zip stops at the shorter sequence, so arguments past the seventh are ignored. Month is 1-based
   * in expressions but 0-based in Calendar, so dateTime(2021, 3) sets Calendar month 2 and, after
   * defaults, yields the first of March at 00:00:00.000 in the calendar's zone. Values are
   * narrowed with toInt, and the default lenient Calendar rolls out-of-range fields, such as month
   * 13, forward. Any non-LongValue argument throws IllegalArgumentException naming its unit.
   */
  private[expressions] def dateTime(parameters: Seq[DravivoValue], inUTC: Boolean, context: EvaluationContext): DateTimeValue = {
    val calendar = newCalendar(inUTC, context)
    parameters.zip(TimeUnit.Elements).foreach {
      case (value: LongValue, unit@TimeUnit.Month) => calendar.set(unit.unit, value.value.toInt - 1)
      case (value: LongValue, unit) => calendar.set(unit.unit, value.value.toInt)
      case (value, unit) => throw new IllegalArgumentException(s"Invalid value for datetime parameter $unit: $value")
    }
    // Without this reset, the fields not given would keep the current time that
    // Calendar.getInstance started with. Week is never reset.
    TimeUnit.Elements.drop(parameters.size).foreach(unit => calendar.set(unit.unit, unit.defaultValue))
    DateTimeValue.of(calendar.getTime)
  }

  private[expressions] def formatDateTime(dateTime: DateTimeValue, inUTC: Boolean, context: EvaluationContext): StringValue = {
    format(dateTime, dateFormat(MxDateFormat.DATETIME, context), inUTC, context)
  }

  private[expressions] def formatDateTime(parameters: Seq[DravivoValue], inUTC: Boolean, context: EvaluationContext): StringValue = {
    formatDateTimeWithCalendar(parameters, newCalendar(inUTC, context), context)
  }

  private def formatDate(dateTime: DateTimeValue, inUTC: Boolean, context: EvaluationContext): StringValue = {
    format(dateTime, dateFormat(MxDateFormat.DATE, context), inUTC, context)
  }

  private def formatTime(dateTime: DateTimeValue, inUTC: Boolean, context: EvaluationContext): StringValue = {
    format(dateTime, dateFormat(MxDateFormat.TIME, context), inUTC, context)
  }

  private def format(dateTime: DateTimeValue, dateFormat: DateFormat, inUTC: Boolean, context: EvaluationContext): StringValue = {
    formatWithCalendar(dateTime, dateFormat, newCalendar(inUTC, context))
  }

  /**
   * The caller supplies the calendar, so it controls the zone used for rendering. Any other shape,
   * including a single non-date argument, falls to the last case, and its message reports only the
   * argument count.
   */
  private[expressions] def formatDateTimeWithCalendar(parameters: Seq[DravivoValue], calendar: Calendar, context: EvaluationContext): StringValue = parameters match {
    case Seq(value: DateTimeValue) => formatWithCalendar(value, dateFormat(MxDateFormat.DATETIME, context), calendar)
    case Seq(value: DateTimeValue, dateFormat: StringValue) => formatWithCalendar(value, new SimpleDateFormat(dateFormat.value, context.locale), calendar)
    case _ => throw new DravivoRuntimeException("Unsupported number of parameters: " + parameters.size)
  }

  private def formatWithCalendar(dateTime: DateTimeValue, format: DateFormat, calendar: Calendar): StringValue = {
    // setCalendar makes the formatter render fields in this calendar's zone rather than its own
    // default.
    format.setCalendar(calendar)
    StringValue.of(format.format(dateTime.value))
  }

  /**
   * A custom format from the context takes precedence. Otherwise DATE and TIME use the locale's
   * SHORT style, and every other value, DATETIME included, uses SHORT date plus SHORT time.
   */
  private def dateFormat(format: MxDateFormat, context: EvaluationContext): DateFormat = {
    context.customDateFormat(format) match {
      case Some(customFormat) => customFormat
      case None if format == MxDateFormat.DATE => DateFormat.getDateInstance(DateFormat.SHORT, context.locale)
      case None if format == MxDateFormat.TIME => DateFormat.getTimeInstance(DateFormat.SHORT, context.locale)
      case _ => DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.locale)
    }
  }

  private[expressions] def addTime(date: Date, amount: Long, timeUnit: TimeUnit, inUTC: Boolean, context: EvaluationContext): Date = {
    val calendar = newCalendar(inUTC, context)
    calendar.setTime(date)
    // Example: 5,000,000,000 days adds Int.MaxValue twice (4,294,967,294), then the remaining
    // 705,032,706. In the negative loop, subtracting Int.MinValue moves toAdd up toward zero.
    var toAdd = amount
    // Calendar.add only takes an Int, so larger amounts are added in steps
    while (toAdd > Int.MaxValue) {
      calendar.add(timeUnit.unit, Int.MaxValue)
      toAdd -= Int.MaxValue
    }
    while (toAdd < Int.MinValue) {
      calendar.add(timeUnit.unit, Int.MinValue)
      toAdd -= Int.MinValue
    }
    // Calendar.add keeps the day in range for larger units, so adding one month to the 31st lands
    // on the last day of a shorter month.
    calendar.add(timeUnit.unit, toAdd.toInt)
    calendar.getTime
  }

  /**
   * Each trim calls the next finer one and then clears one more field, so trimToYears zeroes
   * everything down to milliseconds. A value at 14:37:12.345 on day 15 of month 6 becomes day 1 of
   * month 1 at 00:00:00.000.
   */
  private def trimToYears(date: Date, inUTC: Boolean, context: EvaluationContext) =
    updateCalendar(trimToMonths(date, inUTC, context), Calendar.MONTH, 0)

  private def trimToMonths(date: Date, inUTC: Boolean, context: EvaluationContext) =
    updateCalendar(trimToDays(date, inUTC, context), Calendar.DAY_OF_MONTH, 1)

  private def trimToDays(date: Date, inUTC: Boolean, context: EvaluationContext) =
    updateCalendar(trimToHours(date, inUTC, context), Calendar.HOUR_OF_DAY, 0)

  private def trimToHours(date: Date, inUTC: Boolean, context: EvaluationContext) =
    updateCalendar(trimToMinutes(date, inUTC, context), Calendar.MINUTE, 0)

  private def trimToMinutes(date: Date, inUTC: Boolean, context: EvaluationContext) =
    updateCalendar(trimToSeconds(date, inUTC, context), Calendar.SECOND, 0)

  /**
   * Base of the trim chain and the only one that builds the Calendar, so the zone is chosen here
   * for all coarser trims.
   */
  private def trimToSeconds(date: Date, inUTC: Boolean, context: EvaluationContext) = {
    val calendar = newCalendar(inUTC, context)
    calendar.setTime(date)
    updateCalendar(calendar, Calendar.MILLISECOND, 0)
  }

  /**
   * Returns the same Calendar it was given, so the trim functions can chain. Calendar recomputes
   * the instant only when getTime is called.
   */
  private def updateCalendar(calendar: Calendar, unit: Int, value: Int) = {
    calendar.set(unit, value)
    calendar
  }

  /**
   * BigDecimal division rounds to the context's mathContext, so for example 90,000 ms with divisor
   * 3,600,000 gives 0.025 hours. With an unlimited MathContext, a non-terminating quotient such as
   * one third throws ArithmeticException.
   */
  private def absoluteDateDifference(date1: Date, date2: Date, divisor: Long, context: EvaluationContext): DecimalValue = {
    val milliDifference = new BigDecimal(Math.abs(date1.getTime - date2.getTime))
    DecimalValue.of(milliDifference.divide(new BigDecimal(divisor), context.mathContext))
  }

  private def periodBetween(zoneId: ZoneId, date1: Date, date2: Date): Period =
    Period.between(toLocalDate(zoneId, date1), toLocalDate(zoneId, date2))

  /**
   * Unlike the other helpers, it takes no inUTC flag, so the calendar-period functions have no UTC
   * variants and always use the zone returned here.
   */
  private def getZoneIdFromContext(context: EvaluationContext): ZoneId =
    TimeZoneUtil.sessionTimeZoneOrUTC(context.getContext).toZoneId

  /**
   * A new Calendar on each call, so no state is shared between evaluations. It starts at the
   * current instant, and callers overwrite it with setTime or set.
   */
  private def newCalendar(inUTC: Boolean, context: EvaluationContext): Calendar =
    Calendar.getInstance(TimeZoneUtil.timeZone(context.getContext, inUTC), context.locale)

  /**
   * Converts to the wall-clock date in the zone, then drops the time of day, so two instants near
   * midnight can fall on different dates.
   */
  private def toLocalDate(zoneId: ZoneId, date: Date): LocalDate =
    LocalDate.ofInstant(date.toInstant, zoneId)

}
