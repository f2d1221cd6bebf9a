/*
 * Turns a configuration argument that holds a placeholder such as [%BeginOfCurrentDay%] into a
 * value: a Calendar for date tokens, the current user object, or a user role looked up through the
 * component's session manager. A static resolveTokens call fixes one instant in a new instance,
 * and resolve splits the argument on whitespace to choose between a single token and an arithmetic
 * expression. Every date helper starts from a fresh Calendar set to that instant and then
 * truncates or shifts it, and resolveLength applies any offset. Input that matches no known form
 * comes back unchanged as the original argument string.
 */
package com.dravivo.basis.conf;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Instances exist only for the length of one resolve call, so every date token in one argument is
 * measured from the same instant.
 */
public final class Tokens {
	/**
	 * Instant that every date token is computed from, fixed at construction so that repeated
	 * helper calls within one resolution cannot drift apart.
	 */
	private final Date now;

	/**
	 * Token strings are matched whole and case-sensitively with equals, so a token must appear
	 * exactly as written here, including the brackets and percent signs.
	 */
	public final static String CURRENT_DATE_TIME               = "[%CurrentDateTime%]";
	public final static String CURRENT_USER                    = "[%CurrentUser%]";

	/**
	 * Length tokens are only recognised as the last word of an expression, where they choose the
	 * Calendar field that resolveLength shifts; on their own they resolve to the argument
	 * unchanged.
	 */
	public final static String SECOND_LENGTH                   = "[%SecondLength%]";
	public final static String MINUTE_LENGTH                   = "[%MinuteLength%]";
	public final static String HOUR_LENGTH                     = "[%HourLength%]";
	public final static String DAY_LENGTH                      = "[%DayLength%]";
	public final static String WEEK_LENGTH                     = "[%WeekLength%]";
	public final static String MONTH_LENGTH                    = "[%MonthLength%]";
	public final static String YEAR_LENGTH                     = "[%YearLength%]";

	public final static String BEGIN_OF_CURRENT_MINUTE         = "[%BeginOfCurrentMinute%]";
	public final static String END_OF_CURRENT_MINUTE           = "[%EndOfCurrentMinute%]";
	public final static String BEGIN_OF_CURRENT_HOUR           = "[%BeginOfCurrentHour%]";
	public final static String END_OF_CURRENT_HOUR             = "[%EndOfCurrentHour%]";
	public final static String BEGIN_OF_CURRENT_DAY            = "[%BeginOfCurrentDay%]";
	public final static String END_OF_CURRENT_DAY              = "[%EndOfCurrentDay%]";
	public final static String BEGIN_OF_CURRENT_WEEK           = "[%BeginOfCurrentWeek%]";
	public final static String END_OF_CURRENT_WEEK             = "[%EndOfCurrentWeek%]";
	public final static String BEGIN_OF_CURRENT_MONTH          = "[%BeginOfCurrentMonth%]";
	public final static String END_OF_CURRENT_MONTH            = "[%EndOfCurrentMonth%]";
	public final static String BEGIN_OF_CURRENT_YEAR           = "[%BeginOfCurrentYear%]";
	public final static String END_OF_CURRENT_YEAR             = "[%EndOfCurrentYear%]";
	
	/**
	 * The UTC variants call the same boundary helpers as the plain ones but pass true as the
	 * time-zone flag to TimeZoneUtil.
	 */
	public final static String BEGIN_OF_CURRENT_MINUTE_UTC     = "[%BeginOfCurrentMinuteUTC%]";
	public final static String END_OF_CURRENT_MINUTE_UTC       = "[%EndOfCurrentMinuteUTC%]";
	public final static String BEGIN_OF_CURRENT_HOUR_UTC       = "[%BeginOfCurrentHourUTC%]";
	public final static String END_OF_CURRENT_HOUR_UTC         = "[%EndOfCurrentHourUTC%]";
	public final static String BEGIN_OF_CURRENT_DAY_UTC        = "[%BeginOfCurrentDayUTC%]";
	public final static String END_OF_CURRENT_DAY_UTC          = "[%EndOfCurrentDayUTC%]";
	public final static String BEGIN_OF_CURRENT_WEEK_UTC       = "[%BeginOfCurrentWeekUTC%]";
	public final static String END_OF_CURRENT_WEEK_UTC         = "[%EndOfCurrentWeekUTC%]";
	public final static String BEGIN_OF_CURRENT_MONTH_UTC      = "[%BeginOfCurrentMonthUTC%]";
	public final static String END_OF_CURRENT_MONTH_UTC        = "[%EndOfCurrentMonthUTC%]";
	public final static String BEGIN_OF_CURRENT_YEAR_UTC       = "[%BeginOfCurrentYearUTC%]";
	public final static String END_OF_CURRENT_YEAR_UTC         = "[%EndOfCurrentYearUTC%]";

	private Tokens(Date now) {
		this.now = now;
	}

	/**
	 * Uses the moment of the call as the reference instant.
	 */
	public static Object resolveTokens(LocalComponent component, Context context, String argument) {
		return new Tokens(new Date()).resolve(component, context, argument);
	}

	/**
	 * Takes the reference instant from the caller, so the same argument resolves to the same
	 * boundaries each time it is given the same Date.
	 */
	public static Object resolveTokens(LocalComponent component, Context context, String argument, Date now) {
		return new Tokens(now).resolve(component, context, argument);
	}

	/**
	 * StringTokenizer splits on default whitespace, so "[%CurrentDateTime%]+[%DayLength%]" without
	 * spaces counts as one token and is returned as is.
	 */
	private Object resolve(LocalComponent component, Context context, String argument) {
		Object result = null;
		StringTokenizer tokenizer = new StringTokenizer(argument);
		if (tokenizer.countTokens() == 1) {
			result = resolveSingleToken(component, argument, tokenizer, context);
		}
		else if ((tokenizer.countTokens() == 3) || (tokenizer.countTokens() == 5)) {
			result = resolveExpression(argument, tokenizer, context);
		}
		else {
			result = argument;
		}
		return result;
	}

	/**
	 * The result type depends on the token: a Calendar for date tokens, an IDravivoObject for the
	 * user and role tokens, or the unchanged argument string when nothing matches.
	 */
	private Object resolveSingleToken(LocalComponent component, String argument, StringTokenizer tokenizer, Context context) {
		Object result = null;
		String token = tokenizer.nextToken();

		if (token.equals(CURRENT_DATE_TIME)) {
			// Passes true for the time-zone flag, like the UTC tokens, while the plain boundary
			// tokens below pass false.
			result = getCurrentDateTimeCalendar(true, context);
		}
		else if (token.equals(CURRENT_USER)) {
			result = getCurrentUser(context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_MINUTE)) {
			result = getBeginOfCurrentMinute(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_HOUR)) {
			result = getBeginOfCurrentHour(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_DAY)) {
			result = getBeginOfCurrentDay(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_WEEK)) {
			result = getBeginOfCurrentWeek(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_MONTH)) {
			result = getBeginOfCurrentMonth(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_YEAR)) {
			result = getBeginOfCurrentYear(false, context);
		}
		else if (token.equals(END_OF_CURRENT_MINUTE)) {
			result = getEndOfCurrentMinute(false, context);
		}
		else if (token.equals(END_OF_CURRENT_HOUR)) {
			result = getEndOfCurrentHour(false, context);
		}
		else if (token.equals(END_OF_CURRENT_DAY)) {
			result = getEndOfCurrentDay(false, context);
		}
		else if (token.equals(END_OF_CURRENT_WEEK)) {
			result = getEndOfCurrentWeek(false, context);
		}
		else if (token.equals(END_OF_CURRENT_MONTH)) {
			result = getEndOfCurrentMonth(false, context);
		}
		else if (token.equals(END_OF_CURRENT_YEAR)) {
			result = getEndOfCurrentYear(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_MINUTE_UTC)) {
			result = getBeginOfCurrentMinute(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_HOUR_UTC)) {
			result = getBeginOfCurrentHour(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_DAY_UTC)) {
			result = getBeginOfCurrentDay(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_WEEK_UTC)) {
			result = getBeginOfCurrentWeek(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_MONTH_UTC)) {
			result = getBeginOfCurrentMonth(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_YEAR_UTC)) {
			result = getBeginOfCurrentYear(true, context);
		}
		else if (token.equals(END_OF_CURRENT_MINUTE_UTC)) {
			result = getEndOfCurrentMinute(true, context);
		}
		else if (token.equals(END_OF_CURRENT_HOUR_UTC)) {
			result = getEndOfCurrentHour(true, context);
		}
		else if (token.equals(END_OF_CURRENT_DAY_UTC)) {
			result = getEndOfCurrentDay(true, context);
		}
		else if (token.equals(END_OF_CURRENT_WEEK_UTC)) {
			result = getEndOfCurrentWeek(true, context);
		}
		else if (token.equals(END_OF_CURRENT_MONTH_UTC)) {
			result = getEndOfCurrentMonth(true, context);
		}
		else if (token.equals(END_OF_CURRENT_YEAR_UTC)) {
			result = getEndOfCurrentYear(true, context);
		}
		else if ( token.startsWith("[%UserRole_")) {
			result = getUserRole(component, token);
		}
		else {
			// Returns the whole argument rather than the trimmed token, so surrounding whitespace
			// is kept.
			result = argument;
		}
		return result;
	}

	/**
	 * Only date tokens may start an expression; CURRENT_USER or a role token in first position
	 * makes the method return the original argument without reading further.
	 */
	private Object resolveExpression(String argument, StringTokenizer tokenizer, Context context) {
		String token = tokenizer.nextToken();
		Calendar calendar = null;
		if (token.equals(CURRENT_DATE_TIME)) {
			calendar = getCurrentDateTimeCalendar(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_MINUTE)) {
			calendar = getBeginOfCurrentMinute(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_HOUR)) {
			calendar = getBeginOfCurrentHour(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_DAY)) {
			calendar = getBeginOfCurrentDay(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_WEEK)) {
			calendar = getBeginOfCurrentWeek(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_MONTH)) {
			calendar = getBeginOfCurrentMonth(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_YEAR)) {
			calendar = getBeginOfCurrentYear(false, context);
		}
		else if (token.equals(END_OF_CURRENT_MINUTE)) {
			calendar = getEndOfCurrentMinute(false, context);
		}
		else if (token.equals(END_OF_CURRENT_HOUR)) {
			calendar = getEndOfCurrentHour(false, context);
		}
		else if (token.equals(END_OF_CURRENT_DAY)) {
			calendar = getEndOfCurrentDay(false, context);
		}
		else if (token.equals(END_OF_CURRENT_WEEK)) {
			calendar = getEndOfCurrentWeek(false, context);
		}
		else if (token.equals(END_OF_CURRENT_MONTH)) {
			calendar = getEndOfCurrentMonth(false, context);
		}
		else if (token.equals(END_OF_CURRENT_YEAR)) {
			calendar = getEndOfCurrentYear(false, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_MINUTE_UTC)) {
			calendar = getBeginOfCurrentMinute(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_HOUR_UTC)) {
			calendar = getBeginOfCurrentHour(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_DAY_UTC)) {
			calendar = getBeginOfCurrentDay(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_WEEK_UTC)) {
			calendar = getBeginOfCurrentWeek(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_MONTH_UTC)) {
			calendar = getBeginOfCurrentMonth(true, context);
		}
		else if (token.equals(BEGIN_OF_CURRENT_YEAR_UTC)) {
			calendar = getBeginOfCurrentYear(true, context);
		}
		else if (token.equals(END_OF_CURRENT_MINUTE_UTC)) {
			calendar = getEndOfCurrentMinute(true, context);
		}
		else if (token.equals(END_OF_CURRENT_HOUR_UTC)) {
			calendar = getEndOfCurrentHour(true, context);
		}
		else if (token.equals(END_OF_CURRENT_DAY_UTC)) {
			calendar = getEndOfCurrentDay(true, context);
		}
		else if (token.equals(END_OF_CURRENT_WEEK_UTC)) {
			calendar = getEndOfCurrentWeek(true, context);
		}
		else if (token.equals(END_OF_CURRENT_MONTH_UTC)) {
			calendar = getEndOfCurrentMonth(true, context);
		}
		else if (token.equals(END_OF_CURRENT_YEAR_UTC)) {
			calendar = getEndOfCurrentYear(true, context);
		}
		else {
			return argument;
		}
		// After the base and operator are consumed, one remaining word means the three-word form
		// and three remaining mean the five-word form.
		String operator = tokenizer.nextToken();
		if (tokenizer.countTokens() == 1) {
			// Any operator other than "+" counts as minus, so "[%BeginOfCurrentDay%] -
			// [%DayLength%]" moves the calendar back by one day.
			int operand = operator.equals("+") ? 1 : -1;
			calendar = resolveLength(calendar, tokenizer.nextToken(), operand);
		}
		else if (tokenizer.countTokens() == 3) {
			// For minus the sign is glued to the count before parsing, so "- 3" becomes
			// Integer.parseInt("-3") = -3; a non-numeric count, or an operator other than + or -,
			// makes parseInt throw NumberFormatException.
			int operand = operator.equals("+") ? (Integer.parseInt(tokenizer.nextToken())) : (Integer.parseInt(operator + tokenizer.nextToken()));
			// The fourth word is read and discarded, so its content is not checked; for example
			// "[%BeginOfCurrentWeek%] + 2 * [%WeekLength%]" adds two weeks.
			tokenizer.nextToken();
			calendar = resolveLength(calendar, tokenizer.nextToken(), operand);
		}
		return calendar;
	}

	/**
	 * Mutates and returns the same Calendar; an unrecognised length token leaves it unchanged, so
	 * the base value is returned without any offset.
	 */
	private static Calendar resolveLength(Calendar calendar, String token, int times) {
		if (token.equals(SECOND_LENGTH)) {
			calendar.add(Calendar.SECOND, times);
		}
		else if (token.equals(MINUTE_LENGTH)) {
			calendar.add(Calendar.MINUTE, times);
		}
		else if (token.equals(HOUR_LENGTH)) {
			// Calendar.HOUR and HOUR_OF_DAY behave the same under add, each shifting by whole
			// hours.
			calendar.add(Calendar.HOUR, times);
		}
		else if (token.equals(DAY_LENGTH)) {
			calendar.add(Calendar.DAY_OF_MONTH, times);
		}
		else if (token.equals(WEEK_LENGTH)) {
			calendar.add(Calendar.WEEK_OF_YEAR, times);
		}
		else if (token.equals(MONTH_LENGTH)) {
			calendar.add(Calendar.MONTH, times);
		}
		else if (token.equals(YEAR_LENGTH)) {
			calendar.add(Calendar.YEAR, times);
		}
		return calendar;
	}

	/**
	 * Throws rather than returning a value when the session is a system session.
	 */
	private static IDravivoObject getCurrentUser(IContext context) {
		if (context.getSession().isSystemSession()) {
			throw new DravivoRuntimeException("[%CurrentUser%] token cannot be used in a system session.");
		}
		return context.getCurrentUserObject();
	}

	/**
	 * Each helper works on its own Calendar from getCurrentDateTimeCalendar, so truncating here
	 * cannot affect another token's result.
	 */
	private Calendar getBeginOfCurrentMinute(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Every end-of helper truncates to the start of the unit, adds one unit, then steps back one
	 * millisecond; at 14:37:22.500 this gives 14:37:00.000, then 14:38:00.000, then 14:37:59.999.
	 */
	private Calendar getEndOfCurrentMinute(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MINUTE, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar;
	}

	private Calendar getBeginOfCurrentHour(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Example: 14:37:22.500 becomes 14:00:00.000, then 15:00:00.000, then 14:59:59.999, the last
	 * millisecond of the hour.
	 */
	private Calendar getEndOfCurrentHour(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.HOUR, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar;
	}

	private Calendar getBeginOfCurrentDay(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * DAY_OF_YEAR is added rather than 24 hours, so the step follows the calendar date instead of
	 * a fixed length in milliseconds.
	 */
	private Calendar getEndOfCurrentDay(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar;
	}

	private Calendar getBeginOfCurrentWeek(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		// Setting DAY_OF_WEEK keeps the calendar's current week, so the Monday picked depends on
		// the calendar's first-day-of-week setting, which comes from whatever TimeZoneUtil
		// returns.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private Calendar getEndOfCurrentWeek(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		// The week is advanced before the day is set to Monday; the result is the millisecond just
		// before the Monday of the following week, as the calendar defines weeks.
		calendar.add(Calendar.WEEK_OF_MONTH, 1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar;
	}

	private Calendar getBeginOfCurrentMonth(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private Calendar getEndOfCurrentMonth(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		// Moving to day 1 before adding a month avoids clamping: from 31 January adding a month
		// first would give 28 or 29 February, while from 1 January it gives 1 February, and one
		// millisecond earlier is 31 January 23:59:59.999.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar;
	}

	private Calendar getBeginOfCurrentYear(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private Calendar getEndOfCurrentYear(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = getCurrentDateTimeCalendar(returnInUtcTimeZone, context);
		// Same order as the month case: 1 January midnight plus one year, minus one millisecond,
		// is 31 December 23:59:59.999 of the current year.
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.YEAR, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar;
	}

	/**
	 * Builds a new Calendar on each call, so callers may mutate the result freely; setTime copies
	 * the instant from now, and later changes to the Calendar do not touch that Date.
	 */
	private Calendar getCurrentDateTimeCalendar(boolean returnInUtcTimeZone, Context context) {
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(returnInUtcTimeZone, context);

		calendar.setTime(this.now);
		return calendar;
	}

	private static IDravivoObject getUserRole(LocalComponent component, String token) {
		// strip the "[%UserRole_" prefix and the trailing "%]"
		String roleName = token.substring(11, token.lastIndexOf("%"));
		return component.sessionManager().getUserRole(roleName);
	}
}
