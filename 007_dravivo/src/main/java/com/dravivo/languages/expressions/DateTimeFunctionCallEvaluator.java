/*
 * Evaluates the date and time functions of the expression language: it builds a date from numeric
 * parts, parses and formats text, measures the absolute gap between two dates in a chosen unit,
 * adds amounts of a unit, and truncates a date to a coarser unit. Locale and language are resolved
 * from the Context on every call through the two injected functions, and time zone choice goes
 * through TimeZoneUtil with the useCorrectTimeZone flag. Formatting first picks a DateFormat
 * (project custom pattern, explicit pattern, or locale SHORT style) and then attaches a fresh
 * calendar before formatting. All difference functions share absoluteDateDifference and divide by
 * milliseconds per unit under the project MathContext.
 */
package com.dravivo.languages.expressions;

import com.dravivo.basis.action.Context;
import com.dravivo.modelstorage.MxDateFormat;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class DateTimeFunctionCallEvaluator {
	/**
	 * Precision and rounding for every division in the *Between methods.
	 */
	private final MathContext projectDecimalSettings;
	/**
	 * Applied on each call rather than cached, so the locale follows the context passed in.
	 */
	private final Function<Context, Locale> getLocale;
	private final Function<Context, ILanguage> getLanguage;

	DateTimeFunctionCallEvaluator(MathContext projectDecimalSettings, Function<Context, Locale> getLocale, Function<Context, ILanguage> getLanguage) {
		this.projectDecimalSettings = projectDecimalSettings;
		this.getLocale = getLocale;
		this.getLanguage = getLanguage;
	}

	/**
	 * Reads up to seven numeric arguments in the order year, month, day, hour, minute, second,
	 * millisecond, and missing trailing ones default to 1, January, 1, 0, 0, 0, 0. For example
	 * [2020, 3, 15] gives 15 March 2020 00:00:00.000 in the calendar's time zone. Arguments past
	 * the seventh are ignored, and a non-Number argument raises ClassCastException.
	 */
	Object evaluateDateTime(List<Object> actualParameters, boolean useCorrectTimeZone, Context context) {
    	Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useCorrectTimeZone, context);
		int size = actualParameters.size();
		calendar.set(Calendar.YEAR, (size > 0) ? ((Number) actualParameters.get(0)).intValue() : 1);
		// Callers pass a 1-based month while Calendar months start at 0, so 3 becomes
		// Calendar.MARCH.
		calendar.set(Calendar.MONTH, (size > 1) ? ((Number) actualParameters.get(1)).intValue() - 1 : 0);
		calendar.set(Calendar.DAY_OF_MONTH, (size > 2) ? ((Number) actualParameters.get(2)).intValue() : 1);
		calendar.set(Calendar.HOUR_OF_DAY, (size > 3) ? ((Number) actualParameters.get(3)).intValue() : 0);
		calendar.set(Calendar.MINUTE, (size > 4) ? ((Number) actualParameters.get(4)).intValue() : 0);
		calendar.set(Calendar.SECOND, (size > 5) ? ((Number) actualParameters.get(5)).intValue() : 0);
		// All seven fields are set, so the result does not depend on the calendar's starting time
		// of day.
		calendar.set(Calendar.MILLISECOND, (size > 6) ? ((Number) actualParameters.get(6)).intValue() : 0);
		return calendar.getTime();
	}

	/**
	 * Both input and pattern go through String.valueOf, so a null argument becomes the text
	 * "null". With two arguments a parse failure propagates as ParseException, with three the
	 * third argument is returned instead, and any other count returns null. DateFormat.parse reads
	 * from the start of the text, so trailing characters after a match do not cause a failure.
	 */
	Object evaluateParseDateTime(List<Object> actualParameters, boolean useCorrectTimeZone, Context context) throws ParseException {
		Date date = null;

		String input = String.valueOf(actualParameters.get(0));
		String pattern = String.valueOf(actualParameters.get(1));
		DateFormat dateFormat = new SimpleDateFormat(pattern, getLocale.apply(context));
		TimeZoneUtil.setTimeZone(dateFormat, useCorrectTimeZone, context);
		if (actualParameters.size() == 2) {
			date = dateFormat.parse(input);
		}
		else if (actualParameters.size() == 3 ){
			// The cast happens before parsing, so a non-Date third argument fails even when the
			// input parses.
			Date fallback = (Date)actualParameters.get(2);
			try {
				date = dateFormat.parse(input);
			} catch (ParseException e) {
				date = fallback;
			}
		}
		return date;
	}

	Object evaluateFormatDateTime(Context defaultContext, List<Object> actualParameters, boolean useCorrectTimeZone, ProjectModelStore projectModelStore) {
		// The calendar carries both the context locale and the chosen time zone.
		return evaluateFormatDateTimeWithCalendar(defaultContext, actualParameters, getNewCalendar(useCorrectTimeZone, defaultContext, getLocale.apply(defaultContext)), projectModelStore);
	}

	Object evaluateFormatDateTime(Context defaultContext, Date date, boolean useCorrectTimeZone, ProjectModelStore projectModelStore) {
		DateFormat dateFormat = getDateFormat(defaultContext, MxDateFormat.DATETIME, projectModelStore);
		return format(date, dateFormat, useCorrectTimeZone, defaultContext);
	}

	/**
	 * One argument uses the project or locale default date-time format, two arguments use the
	 * second as a SimpleDateFormat pattern in the context locale, and any other count throws. The
	 * supplied calendar is set on the format, so its time zone decides the printed wall-clock
	 * time.
	 */
	Object evaluateFormatDateTimeWithCalendar(Context context, List<Object> actualParameters, Calendar calendar, ProjectModelStore projectModelStore) {
		Date date = (Date) actualParameters.get(0);
		// no pattern is given, use application defaults
		DateFormat dateFormat = null;
		if (actualParameters.size() == 1) {
			dateFormat = getDateFormat(context, MxDateFormat.DATETIME, projectModelStore);
		}
		// pattern is given, apply the pattern
		else if (actualParameters.size() == 2) {
			Locale locale = getLocale.apply(context);
			dateFormat = new SimpleDateFormat((String) actualParameters.get(1),
					locale);
		} else {
			throw new DravivoRuntimeException(
					"Unsupported number of parameters: "
							+ actualParameters.size());
		}
		return formatWithCalendar(date, dateFormat, calendar);
	}

	Object evaluateFormatDate(Context defaultContext, Date date, boolean useCorrectTimeZone, ProjectModelStore projectModelStore) {
		DateFormat dateFormat = getDateFormat(defaultContext, MxDateFormat.DATE, projectModelStore);
		return format(date, dateFormat, useCorrectTimeZone, defaultContext);
	}

	Object evaluateFormatTime(Context defaultContext, Date date, boolean useCorrectTimeZone, ProjectModelStore projectModelStore) {
		DateFormat dateFormat = getDateFormat(defaultContext, MxDateFormat.TIME, projectModelStore);
		return format(date, dateFormat, useCorrectTimeZone, defaultContext);
	}

	private Object format(Date date, DateFormat dateFormat, boolean useCorrectTimeZone, Context context) {
		// A new calendar is built for every call.
		return formatWithCalendar(date, dateFormat, getNewCalendar(useCorrectTimeZone, context, getLocale.apply(context)));
	}

	private static Object formatWithCalendar(Date date, DateFormat dateFormat, Calendar calendar) {
		// setCalendar changes the format object itself; the formats reaching here are created per
		// call.
		dateFormat.setCalendar(calendar);
		return dateFormat.format(date);
	}

	private static Calendar getNewCalendar(boolean useCorrectTimeZone, Context context, Locale locale) {
		return TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useCorrectTimeZone, context, locale);
	}

	private DateFormat getDateFormat(Context context, MxDateFormat dateType, ProjectModelStore projectModelStore) {
	  // An empty string is the default when the project defines no custom pattern for this
	  // language code and type.
	  String customFormat = projectModelStore.getCustomDateFormatPattern(getLanguage.apply(context).getCode(), dateType, "");
	  return getDateFormat(customFormat, getLocale.apply(context), dateType);
	}

	/**
	 * A non-empty custom pattern wins. Otherwise the locale's SHORT style for the requested type
	 * is used, and any other type leaves the result null.
	 */
	private DateFormat getDateFormat(String customFormat, Locale locale, MxDateFormat dateType) {
	  DateFormat dateFormat = null;
	  if (!customFormat.isEmpty()) {
	    dateFormat = new SimpleDateFormat(customFormat, locale);
	  } else if (dateType == MxDateFormat.DATETIME) {
	    dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
	      DateFormat.SHORT, locale);
	  } else if (dateType == MxDateFormat.DATE) {
	    dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
	  } else if (dateType == MxDateFormat.TIME) {
	    dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
      }
	  return dateFormat;
	}

	Object evaluateMilliSecondsBetween(List<Object> actualParameters) {
		// Returns the raw absolute gap in milliseconds as a BigDecimal, with no division.
		return absoluteDateDifference(actualParameters);
	}

	Object evaluateSecondsBetween(List<Object> actualParameters) {
		BigDecimal value = absoluteDateDifference(actualParameters);
		// Example: a gap of 90,000 ms gives 90.
		return value.divide(new BigDecimal(1000), projectDecimalSettings);
	}

	Object evaluateMinutesBetween(List<Object> actualParameters) {
		BigDecimal value = absoluteDateDifference(actualParameters);
		// Example: 90,000 ms divided by 60,000 gives 1.5.
		return value.divide(new BigDecimal(1000 * 60), projectDecimalSettings);
	}

	Object evaluateHoursBetween(List<Object> actualParameters) {
		BigDecimal value = absoluteDateDifference(actualParameters);
		return value.divide(new BigDecimal(1000 * 3600), projectDecimalSettings);
	}

	Object evaluateDaysBetween(List<Object> actualParameters) {
		BigDecimal value = absoluteDateDifference(actualParameters);
		// Days are fixed spans of 86,400,000 ms of elapsed time, so a 23-hour gap across a
		// daylight-saving change yields about 0.9583 rather than 1.
		return value.divide(new BigDecimal(1000 * 86400), projectDecimalSettings);
	}

	Object evaluateWeeksBetween(List<Object> actualParameters) {
		BigDecimal value = absoluteDateDifference(actualParameters);
		// 1000 * 604800 = 604,800,000 still fits in an int, so the product does not overflow.
		return value.divide(new BigDecimal(1000 * 604800), projectDecimalSettings);
	}

	/**
	 * Because of abs() the argument order does not matter: 10:00 and 09:00 on the same day give
	 * 3,600,000 either way.
	 */
	private BigDecimal absoluteDateDifference(List<Object> actualParameters) {
		Date beginDate = (Date) actualParameters.get(0);
		Date endDate = (Date) actualParameters.get(1);
		BigDecimal value = new BigDecimal(beginDate.getTime() - endDate.getTime()).abs();
		return value;
	}

	/**
	 * Each constant maps onto exactly one Calendar field in addTimeUnitToCalendar.
	 */
	enum TimeUnit {
		Millisecond,
		Second,
		Minute,
		Hour,
		Day,
		Week,
		Month,
		Year
	}

	/**
	 * The amount is truncated by longValue, so 2.7 adds 2. Because the calendar uses the chosen
	 * time zone, Day, Month and Year additions follow that zone's calendar rules, not fixed
	 * millisecond spans.
	 */
	static Object evaluateAddTime(List<Object> actualParameters, TimeUnit unit, boolean useCorrectTimeZone, Context context) {
		long amount = ((Number) actualParameters.get(1)).longValue();
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useCorrectTimeZone, context);
		calendar.setTime((Date) actualParameters.get(0));

		return evaluateAddTimeUnit(calendar, amount, unit);
	}

	// Calendar.add only takes an int, so large amounts are added in chunks
	private static Date evaluateAddTimeUnit(Calendar calendar, long amount, TimeUnit unit) {
		long remainingAmount = amount;
		// Example: 3,000,000,000 is added as 2,147,483,647 and then 852,516,353.
		while (remainingAmount > Integer.MAX_VALUE) {
			addTimeUnitToCalendar(calendar, Integer.MAX_VALUE, unit);
			remainingAmount -= Integer.MAX_VALUE;
		}
		addTimeUnitToCalendar(calendar, (int) remainingAmount, unit);
		return calendar.getTime();
	}

	/**
	 * Calendar.add carries into higher fields and clamps the day, so adding one Month to 31
	 * January gives the last day of February.
	 */
	private static void addTimeUnitToCalendar(Calendar calendar, int amount, TimeUnit unit) {
		switch (unit) {
			case Millisecond:
				calendar.add(Calendar.MILLISECOND, amount);
				break;
			case Second:
				calendar.add(Calendar.SECOND, amount);
				break;
			case Minute:
				calendar.add(Calendar.MINUTE, amount);
				break;
			case Hour:
				calendar.add(Calendar.HOUR_OF_DAY, amount);
				break;
			case Day:
				calendar.add(Calendar.DAY_OF_MONTH, amount);
				break;
			case Week:
				calendar.add(Calendar.WEEK_OF_YEAR, amount);
				break;
			case Month:
				calendar.add(Calendar.MONTH, amount);
				break;
			case Year:
				calendar.add(Calendar.YEAR, amount);
				break;
			default:
				throw new DravivoRuntimeException("Unknown time unit '" + unit + "'");
		}
	}

	/**
	 * The trim methods form a chain in which each coarser trim calls the next finer one and then
	 * zeroes one more field. For example, TrimToDays on 14:35:20.123 gives 00:00:00.000 of the
	 * same day in the calendar's zone. A Calendar is returned, not a Date.
	 */
	Calendar evaluateTrimToSeconds(Date datetime, boolean useCorrectTimeZone, Context context) {
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useCorrectTimeZone, context);
		calendar.setTime(datetime);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	Calendar evaluateTrimToMinutes(Date datetime, boolean useCorrectTimeZone, Context context) {
		Calendar calendar = evaluateTrimToSeconds(datetime, useCorrectTimeZone, context);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	Calendar evaluateTrimToHours(Date datetime, boolean useCorrectTimeZone, Context context) {
		Calendar calendar = evaluateTrimToMinutes(datetime, useCorrectTimeZone, context);
		calendar.set(Calendar.MINUTE, 0);
		return calendar;
	}

	Calendar evaluateTrimToDays(Date datetime, boolean useCorrectTimeZone, Context context) {
		Calendar calendar = evaluateTrimToHours(datetime, useCorrectTimeZone, context);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar;
	}

	Calendar evaluateTrimToMonths(Date datetime, boolean useCorrectTimeZone, Context context) {
		Calendar calendar = evaluateTrimToDays(datetime, useCorrectTimeZone, context);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}

	Calendar evaluateTrimToYears(Date datetime, boolean useCorrectTimeZone, Context context) {
		Calendar calendar = evaluateTrimToMonths(datetime, useCorrectTimeZone, context);
		// With the day already set to 1 and the time to midnight, this gives 1 January
		// 00:00:00.000.
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		return calendar;
	}
}
