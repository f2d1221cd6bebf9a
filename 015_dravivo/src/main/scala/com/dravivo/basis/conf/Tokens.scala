/*
 * Turns a piece of configuration text into a typed token: the current user, a named user role, a
 * date-time boundary, a boundary shifted by a number of time units, or else the unchanged literal
 * text. resolveTokensInfo splits the text on whitespace and matches the pieces against small
 * extractors. The result is a TokenInfo whose type is known at once but whose value is built later
 * from a ResolutionContext. That lets resolveTokensType answer without a context, while
 * resolveTokens evaluates the value against one fixed instant.
 */
package com.dravivo.basis.conf

import java.util.{Calendar, Date}

import scala.util.Try

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.connectionbus.TokenResolver._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

// Holds "token" resolution logic, such as [%CurrentUser%] or [%CurrentDateTime%].
object Tokens {
  // Sets a calendar field, or moves the calendar to the last millisecond before one more unit of a field.
  private implicit class CalendarOps(val calendar: Calendar) extends AnyVal {
    /**
     * Mutates and returns the same calendar so that calls can be chained; no copy is made.
     */
    def withField(field: Int, value: Int): Calendar = {
      calendar.set(field, value)
      calendar
    }

    /**
     * Adds one unit and then steps back one millisecond, e.g. 10:15:00.000 plus one MINUTE gives
     * 10:16:00.000, which ends as 10:15:59.999.
     */
    def plusOne(field: Int): Calendar = {
      calendar.add(field, 1)
      calendar.add(Calendar.MILLISECOND, -1)
      calendar
    }
  }

  private object DateTimeToken {
    /**
     * Unknown strings give None, so the caller's pattern falls through to the next case. Each
     * returned function builds a fresh calendar when applied, so no calendar is shared between
     * resolutions. CurrentDateTime always asks for a UTC calendar.
     */
    def unapply(token: String): Option[ResolutionContext => Calendar] = {
      token match {
        case "[%CurrentDateTime%]" =>
          Some(newCalendar(utc = true)(_))

        case "[%BeginOfCurrentMinuteUTC%]" =>
          Some(beginOfCurrentMinute(utc = true))
        case "[%BeginOfCurrentMinute%]" =>
          Some(beginOfCurrentMinute(utc = false))
        case "[%EndOfCurrentMinuteUTC%]" =>
          Some(endOfCurrentMinute(utc = true))
        case "[%EndOfCurrentMinute%]" =>
          Some(endOfCurrentMinute(utc = false))
        case "[%BeginOfCurrentHourUTC%]" =>
          Some(beginOfCurrentHour(utc = true))
        case "[%BeginOfCurrentHour%]" =>
          Some(beginOfCurrentHour(utc = false))
        case "[%EndOfCurrentHourUTC%]" =>
          Some(endOfCurrentHour(utc = true))
        case "[%EndOfCurrentHour%]" =>
          Some(endOfCurrentHour(utc = false))
        case "[%BeginOfCurrentDayUTC%]" =>
          Some(beginOfCurrentDay(utc = true))
        case "[%BeginOfCurrentDay%]" =>
          Some(beginOfCurrentDay(utc = false))
        case "[%EndOfCurrentDayUTC%]" =>
          Some(endOfCurrentDay(utc = true))
        case "[%EndOfCurrentDay%]" =>
          Some(endOfCurrentDay(utc = false))
        case "[%BeginOfCurrentWeekUTC%]" =>
          Some(beginOfCurrentWeek(utc = true))
        case "[%BeginOfCurrentWeek%]" =>
          Some(beginOfCurrentWeek(utc = false))
        case "[%EndOfCurrentWeekUTC%]" =>
          Some(endOfCurrentWeek(utc = true))
        case "[%EndOfCurrentWeek%]" =>
          Some(endOfCurrentWeek(utc = false))
        case "[%BeginOfCurrentMonthUTC%]" =>
          Some(beginOfCurrentMonth(utc = true))
        case "[%BeginOfCurrentMonth%]" =>
          Some(beginOfCurrentMonth(utc = false))
        case "[%EndOfCurrentMonthUTC%]" =>
          Some(endOfCurrentMonth(utc = true))
        case "[%EndOfCurrentMonth%]" =>
          Some(endOfCurrentMonth(utc = false))
        case "[%BeginOfCurrentYearUTC%]" =>
          Some(beginOfCurrentYear(utc = true))
        case "[%BeginOfCurrentYear%]" =>
          Some(beginOfCurrentYear(utc = false))
        case "[%EndOfCurrentYearUTC%]" =>
          Some(endOfCurrentYear(utc = true))
        case "[%EndOfCurrentYear%]" =>
          Some(endOfCurrentYear(utc = false))
        case "[%BeginOfYesterdayUTC%]" =>
          Some(beginOfYesterday(utc = true))
        case "[%BeginOfYesterday%]" =>
          Some(beginOfYesterday(utc = false))
        case "[%EndOfYesterdayUTC%]" =>
          Some(endOfYesterday(utc = true))
        case "[%EndOfYesterday%]" =>
          Some(endOfYesterday(utc = false))
        case "[%BeginOfTomorrowUTC%]" =>
          Some(beginOfTomorrow(utc = true))
        case "[%BeginOfTomorrow%]" =>
          Some(beginOfTomorrow(utc = false))
        case "[%EndOfTomorrowUTC%]" =>
          Some(endOfTomorrow(utc = true))
        case "[%EndOfTomorrow%]" =>
          Some(endOfTomorrow(utc = false))
        case _ =>
          None
      }
    }

    /**
     * Each coarser "begin" builds on the finer one, so by the time the day or month is set,
     * seconds and milliseconds are already zero.
     */
    private def beginOfCurrentMinute(utc: Boolean)(rc: ResolutionContext): Calendar =
      newCalendar(utc)(rc)
        .withField(Calendar.SECOND, 0)
        .withField(Calendar.MILLISECOND, 0)

    private def endOfCurrentMinute(utc: Boolean)(rc: ResolutionContext): Calendar =
      beginOfCurrentMinute(utc)(rc).plusOne(Calendar.MINUTE)

    private def beginOfCurrentHour(utc: Boolean)(rc: ResolutionContext): Calendar =
      beginOfCurrentMinute(utc)(rc).withField(Calendar.MINUTE, 0)

    private def endOfCurrentHour(utc: Boolean)(rc: ResolutionContext): Calendar =
      // For example, 14:00:00.000 becomes 15:00:00.000 and then 14:59:59.999.
      beginOfCurrentHour(utc)(rc).plusOne(Calendar.HOUR)

    private def beginOfCurrentDay(utc: Boolean)(rc: ResolutionContext): Calendar =
      // HOUR_OF_DAY is the 24-hour field, so 0 means midnight rather than noon.
      beginOfCurrentHour(utc)(rc).withField(Calendar.HOUR_OF_DAY, 0)

    private def endOfCurrentDay(utc: Boolean)(rc: ResolutionContext): Calendar =
      beginOfCurrentDay(utc)(rc).plusOne(Calendar.DAY_OF_YEAR)

    /**
     * Moves to whatever day this calendar reports as the first of the week, so the result depends
     * on how the factory configured the calendar.
     */
    private def beginOfCurrentWeek(utc: Boolean)(rc: ResolutionContext): Calendar = {
      val calendar = beginOfCurrentDay(utc)(rc)
      calendar.withField(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek)
    }

    private def endOfCurrentWeek(utc: Boolean)(rc: ResolutionContext): Calendar =
      // Adding one WEEK_OF_MONTH moves forward seven days from the week's first day at midnight.
      beginOfCurrentWeek(utc)(rc).plusOne(Calendar.WEEK_OF_MONTH)

    private def beginOfCurrentMonth(utc: Boolean)(rc: ResolutionContext): Calendar =
      beginOfCurrentDay(utc)(rc).withField(Calendar.DAY_OF_MONTH, 1)

    /**
     * For example, 1 March 00:00:00.000 becomes 1 April and then 31 March 23:59:59.999.
     */
    private def endOfCurrentMonth(utc: Boolean)(rc: ResolutionContext): Calendar =
      beginOfCurrentMonth(utc)(rc).plusOne(Calendar.MONTH)

    private def beginOfCurrentYear(utc: Boolean)(rc: ResolutionContext): Calendar =
      beginOfCurrentDay(utc)(rc).withField(Calendar.DAY_OF_YEAR, 1)

    private def endOfCurrentYear(utc: Boolean)(rc: ResolutionContext): Calendar =
      beginOfCurrentYear(utc)(rc).plusOne(Calendar.YEAR)

    /**
     * Shifts the start of today back by one day instead of zeroing fields on a shifted time.
     */
    private def beginOfYesterday(utc: Boolean)(rc: ResolutionContext): Calendar = {
      val calendar = beginOfCurrentDay(utc)(rc)
      calendar.add(Calendar.DAY_OF_YEAR, -1)
      calendar
    }

    /**
     * Shifts today's last millisecond back a day, so the result ends at 23:59:59.999 of the
     * previous day.
     */
    private def endOfYesterday(utc: Boolean)(rc: ResolutionContext): Calendar = {
      val calendar = endOfCurrentDay(utc)(rc)
      calendar.add(Calendar.DAY_OF_YEAR, -1)
      calendar
    }

    private def beginOfTomorrow(utc: Boolean)(rc: ResolutionContext): Calendar = {
      val calendar = beginOfCurrentDay(utc)(rc)
      calendar.add(Calendar.DAY_OF_YEAR, 1)
      calendar
    }

    private def endOfTomorrow(utc: Boolean)(rc: ResolutionContext): Calendar = {
      val calendar = endOfCurrentDay(utc)(rc)
      calendar.add(Calendar.DAY_OF_YEAR, 1)
      calendar
    }

    /**
     * The context's calendar factory chooses the zone from the utc flag. The time is then set to
     * rc.now, so every token resolved with one ResolutionContext sees the same instant.
     */
    private def newCalendar(utc: Boolean)(rc: ResolutionContext): Calendar = {
      val context = rc.context
      val calendarFactory = context.calendarFactory
      val calendar = calendarFactory.newCalendar(context, utc)
      calendar.setTime(rc.now)
      calendar
    }
  }

  /**
   * Maps each unit name to the Calendar field passed on to DateValue; days use DAY_OF_MONTH and
   * weeks use WEEK_OF_YEAR.
   */
  private object LengthToken {
    private val AllTokens = Map(
      "[%SecondLength%]" -> Calendar.SECOND,
      "[%MinuteLength%]" -> Calendar.MINUTE,
      "[%HourLength%]" -> Calendar.HOUR,
      "[%DayLength%]" -> Calendar.DAY_OF_MONTH,
      "[%WeekLength%]" -> Calendar.WEEK_OF_YEAR,
      "[%MonthLength%]" -> Calendar.MONTH,
      "[%YearLength%]" -> Calendar.YEAR
    )

    def unapply(value: String): Option[Int] = AllTokens.get(value)
  }

  private object Factor {
    /**
     * Non-numeric or out-of-range text yields None, so the whole expression falls back to a
     * literal.
     */
    def unapply(value: String): Option[Int] = Try(value.toInt).toOption
  }

  def resolveTokens(component: LocalComponent, context: Context, text: String): TokenValue =
    // Takes the current time once per call, so every date in the result shares it.
    resolveTokens(component, text, ResolutionContext(context, now = new Date))

  def resolveTokens(component: LocalComponent, text: String, rc: ResolutionContext): TokenValue =
    resolveTokensInfo(component, text).toTokenValue(rc)

  def resolveTokensType(component: LocalComponent, text: String): TokenType =
    // Only the type is computed, so no context is needed and resolveCurrentUser's exception cannot
    // occur here.
    resolveTokensInfo(component, text).tokenType

  /**
   * Keeps the type apart from a deferred value function, so callers can check the type before they
   * have a context.
   */
  final case class TokenInfo(tokenType: TokenType, toTokenValue: ResolutionContext => TokenValue)

  final case class ResolutionContext(context: Context, now: Date)

  private def resolveTokensInfo(component: LocalComponent, text: String): TokenInfo = {
    // The system-session check runs only when the value is evaluated, not when the TokenInfo is
    // built.
    def resolveCurrentUser(context: Context) = {
      if (context.getSession.isSystemSession) {
        throw new DravivoRuntimeException(CurrentUser + " token cannot be used in a system session.")
      }
      ObjectValue(context.getCurrentUserObject())
    }

    // Builds the calendar lazily from the context, then passes it to DateValue with the chosen
    // field and a signed amount.
    def toDateInfo(toCalendar: ResolutionContext => Calendar, field: Int, amount: Int): TokenInfo =
      TokenInfo(
        DateTokenType,
        toCalendar
          .andThen(DateValue(_, field, amount))
      )

    // Splits on single whitespace characters, so doubled or leading spaces yield empty pieces and
    // the text becomes a literal. For example, "[%BeginOfCurrentDay%] - 2 * [%HourLength%]" gives
    // five pieces and matches the subtract-factor case with amount -2.
    text.split("\\s").toSeq match {
      case Seq(CurrentUser) =>
        TokenInfo(ObjectTokenType, rc => resolveCurrentUser(rc.context))

      // The role name is everything captured between "[%UserRole_" and "%]". The lookup through
      // the session manager waits until the value is requested.
      case Seq(UserRoleName(userRoleName)) =>
        TokenInfo(ObjectTokenType, { _ =>
          val userRole = component.sessionManager.getUserRole(userRoleName)
          ObjectValue(userRole)
        })

      case Seq(DateTimeToken(toCalendar)) =>
        TokenInfo(DateTokenType, rc => DateValue(toCalendar(rc)))

      case Seq(DateTimeToken(toCalendar), "+", LengthToken(field)) =>
        toDateInfo(toCalendar, field, +1)
      case Seq(DateTimeToken(toCalendar), "-", LengthToken(field)) =>
        toDateInfo(toCalendar, field, -1)
      case Seq(DateTimeToken(toCalendar), "+", Factor(amount), "*", LengthToken(field)) =>
        toDateInfo(toCalendar, field, +amount)
      case Seq(DateTimeToken(toCalendar), "-", Factor(amount), "*", LengthToken(field)) =>
        toDateInfo(toCalendar, field, -amount)

      case _ =>
        // Any text that no case matches is returned unchanged, including text that merely contains
        // a token among other words.
        TokenInfo(LiteralTokenType, _ => LiteralValue(text))
    }
  }

  /**
   * The capitalised name makes Seq(CurrentUser) compare against this value instead of binding a
   * new variable.
   */
  private val CurrentUser = "[%CurrentUser%]"
  /**
   * Used as an extractor, the regex must match the whole piece, not just part of it.
   */
  private val UserRoleName = """\[%UserRole_(.*)%]""".r
}
