/*
 * Evaluates the expression language's date and time functions. These build a date from numeric
 * parts, parse and format text, measure the gap between two dates in a chosen unit, add an amount
 * of a time unit, and truncate a date to a coarser unit. Calendars come from TimeZoneUtil, driven
 * by the interpretAsUTC flag and the context, so zone-sensitive results follow either UTC or the
 * context's zone. Formatting ends in formatWithCalendar, which installs a calendar from a strategy
 * function before formatting. Date differences are absolute millisecond counts, divided at the
 * model's decimal precision reached through the component field.
 */
package com.dravivo.languages.expressions;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.impl.MxRuntimeImpl;
import com.dravivo.modelstorage.MxDateFormat;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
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
import java.util.function.BiFunction;

public class DateTimeFunctionCallEvaluator {
  private final LocalComponent component;

  DateTimeFunctionCallEvaluator(LocalComponent component) {
    this.component = component;
  }

  /**
   * Parameters fill year, month, day, hour, minute, second and millisecond in that order. Missing
   * trailing ones default to year 1, January, day 1 and zeros, so an empty list gives midnight on
   * the first day of year 1 in the chosen zone.
   */
  Object evaluateDateTime(List<Object> parameters, boolean interpretAsUTC, Context context) {
    Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(interpretAsUTC, context);
    int numberOfParameters = parameters.size();
    calendar.set(Calendar.YEAR, (numberOfParameters > 0 ? ((Number) parameters.get(0)).intValue() : 1));
    // Expression months count from 1 but Calendar.MONTH counts from 0, hence the minus one: an
    // argument of 3 becomes 2, which is March.
    calendar.set(Calendar.MONTH, (numberOfParameters > 1 ? ((Number) parameters.get(1)).intValue() - 1 : 0));
    calendar.set(Calendar.DATE, (numberOfParameters > 2 ? ((Number) parameters.get(2)).intValue() : 1));
    calendar.set(Calendar.HOUR_OF_DAY, (numberOfParameters > 3 ? ((Number) parameters.get(3)).intValue() : 0));
    calendar.set(Calendar.MINUTE, (numberOfParameters > 4 ? ((Number) parameters.get(4)).intValue() : 0));
    calendar.set(Calendar.SECOND, (numberOfParameters > 5 ? ((Number) parameters.get(5)).intValue() : 0));
    calendar.set(Calendar.MILLISECOND, (numberOfParameters > 6 ? ((Number) parameters.get(6)).intValue() : 0));
    return calendar.getTime();
  }

  /**
   * Text and pattern go through String.valueOf, so any object is accepted as text, and the pattern
   * is read in the session's locale. With two parameters a failed parse propagates as
   * ParseException. With three, the third is returned instead. Any other count returns null.
   */
  Object evaluateParseDateTime(List<Object> parameters, boolean interpretAsUTC, Context context) throws ParseException {
    Date value = null;
    String text = String.valueOf(parameters.get(0));
    String pattern = String.valueOf(parameters.get(1));
    DateFormat formatter = new SimpleDateFormat(pattern, context.getSession().getComponent().core().getLocale(context));
    TimeZoneUtil.setTimeZone(formatter, interpretAsUTC, context);

    if (parameters.size() == 2) {
      value = formatter.parse(text);
    } else if (parameters.size() == 3) {
      // The cast runs before parsing, so the third argument must be a Date even when the text
      // parses.
      Date defaultVal = (Date) parameters.get(2);
      try {
        value = formatter.parse(text);
      } catch (ParseException e) {
        value = defaultVal;
      }
    }
    return value;
  }

  static Object evaluateFormatDateTime(Context context, List<Object> parameters, boolean interpretAsUTC) {
    return evaluateFormatDateTimeWithCalendar(context, parameters, interpretAsUTC, DateTimeFunctionCallEvaluator::getNewCalendar);
  }

  /**
   * One parameter uses the model's DATETIME format. Two parameters treat the second as a
   * SimpleDateFormat pattern in the session locale. Any other count throws. The strategy supplies
   * the calendar, and its time zone decides the wall-clock time that is printed.
   */
  static Object evaluateFormatDateTimeWithCalendar(Context context, List<Object> parameters, boolean interpretAsUTC, BiFunction<Boolean, Context, Calendar> calendarStrategy) {
    DateFormat formatter;
    final Date date = (Date) parameters.get(0);
    if (parameters.size() == 1) {
      formatter = getDateFormat(context, MxDateFormat.DATETIME);
    } else if (parameters.size() == 2) {
      Locale locale = context.getSession().getComponent().core().getLocale(context);
      formatter = new SimpleDateFormat((String) parameters.get(1), locale);
    } else {
      throw new DravivoRuntimeException("Unsupported number of parameters: " + parameters.size());
    }

    return formatWithCalendar(date, formatter, interpretAsUTC, context, calendarStrategy);
  }

  static Object evaluateFormatDateTime(Context context, Date date, boolean interpretAsUTC) {
    return format(date, getDateFormat(context, MxDateFormat.DATETIME), interpretAsUTC, context);
  }

  static Object evaluateFormatDate(Context context, Date date, boolean interpretAsUTC) {
    return format(date, getDateFormat(context, MxDateFormat.DATE), interpretAsUTC, context);
  }

  static Object evaluateFormatTime(Context context, Date date, boolean interpretAsUTC) {
    return format(date, getDateFormat(context, MxDateFormat.TIME), interpretAsUTC, context);
  }

  private static Object format(Date date, DateFormat formatter, boolean interpretAsUTC, Context context) {
    return formatWithCalendar(date, formatter, interpretAsUTC, context, DateTimeFunctionCallEvaluator::getNewCalendar);
  }

  /**
   * Setting the calendar before format is what applies the time zone. Each shown caller builds a
   * new formatter per call, so replacing its calendar affects no other call.
   */
  private static Object formatWithCalendar(Date date, DateFormat formatter, boolean interpretAsUTC, Context context, BiFunction<Boolean, Context, Calendar> calendarStrategy) {
    formatter.setCalendar(calendarStrategy.apply(interpretAsUTC, context));
    return formatter.format(date);
  }

  private static Calendar getNewCalendar(boolean interpretAsUTC, Context context) {
    return TimeZoneUtil.getNewCalendarWithCorrectTimeZone(interpretAsUTC, context);
  }

  /**
   * A non-empty custom pattern stored for the session language and this format kind wins. The
   * empty-string default passed to the store means "no custom pattern". Otherwise the locale's
   * SHORT style is used. Format kinds other than DATETIME, DATE and TIME give null.
   */
  private static DateFormat getDateFormat(Context context, MxDateFormat format) {

    String customPattern = MxRuntimeImpl.getInstance().getModelProjectStore().getCustomDateFormatPattern(context.getSession().getLanguage_2().getCode(), format, "");
    if (!customPattern.isEmpty()) {
      return new SimpleDateFormat(customPattern, context.getSession().getComponent().core().getLocale(context));
    }

    if (format == MxDateFormat.DATETIME) {
      return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
    } else if (format == MxDateFormat.DATE) {
      return DateFormat.getDateInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
    } else if (format == MxDateFormat.TIME) {
      return DateFormat.getTimeInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
    }
    return null;
  }

  Object evaluateMilliSecondsBetween(List<Object> parameters) {
    return absoluteDateDifference(parameters);
  }

  Object evaluateSecondsBetween(List<Object> parameters) {
    // Divisions use the model's MathContext, so results may be fractional: 1500 ms divided by 1000
    // gives 1.5 seconds.
    return absoluteDateDifference(parameters).divide(new BigDecimal(1000), getDecimalMathContext());
  }

  Object evaluateMinutesBetween(List<Object> parameters) {
    return absoluteDateDifference(parameters).divide(new BigDecimal(60000), getDecimalMathContext());
  }

  Object evaluateHoursBetween(List<Object> parameters) {
    return absoluteDateDifference(parameters).divide(new BigDecimal(3600000), getDecimalMathContext());
  }

  /**
   * 86,400,000 ms is a fixed 24-hour day. No calendar is involved, so days are counted by elapsed
   * time regardless of zone.
   */
  Object evaluateDaysBetween(List<Object> parameters) {
    return absoluteDateDifference(parameters).divide(new BigDecimal(86400000), getDecimalMathContext());
  }

  Object evaluateWeeksBetween(List<Object> parameters) {
    // 604,800,000 ms is seven 24-hour days.
    return absoluteDateDifference(parameters).divide(new BigDecimal(604800000), getDecimalMathContext());
  }

  /**
   * The difference is made absolute, so swapping the two dates gives the same result.
   */
  private BigDecimal absoluteDateDifference(List<Object> parameters) {
    Date startDate = (Date) parameters.get(0);
    Date endDate = (Date) parameters.get(1);
    return new BigDecimal(startDate.getTime() - endDate.getTime()).abs();
  }

  private MathContext getDecimalMathContext() {
    return this.component.projectStore().getProjectSettings().getModelSettings().getDecimalMathContext();
  }

  enum TimeUnit {Millisecond, Second, Minute, Hour, Day, Week, Month, Year}

  /**
   * Parameter 0 is the date and parameter 1 the amount, read as a long. A negative amount moves
   * backwards. The calendar's zone matters for units such as Day or Month, whose length varies.
   */
  static Object evaluateAddTime(List<Object> parameters, TimeUnit unit, boolean interpretAsUTC, Context context) {
    long delta = ((Number) parameters.get(1)).longValue();
    Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(interpretAsUTC, context);
    calendar.setTime((Date) parameters.get(0));
    return evaluateAddTimeUnit(calendar, delta, unit);
  }

  /**
   * Calendar.add takes an int, so a long delta is applied in steps of Integer.MAX_VALUE or
   * Integer.MIN_VALUE until the remainder fits the cast. For example, 3,000,000,000 is applied as
   * 2,147,483,647 and then 852,516,353.
   */
  private static Date evaluateAddTimeUnit(Calendar calendar, long delta, TimeUnit unit) {
    long deltaLeft = delta;
    while (deltaLeft > Integer.MAX_VALUE) {
      addTimeUnitToCalendar(calendar, Integer.MAX_VALUE, unit);
      deltaLeft -= Integer.MAX_VALUE;
    }
    while (deltaLeft < Integer.MIN_VALUE) {
      addTimeUnitToCalendar(calendar, Integer.MIN_VALUE, unit);
      deltaLeft -= Integer.MIN_VALUE;
    }
    addTimeUnitToCalendar(calendar, (int) deltaLeft, unit);
    return calendar.getTime();
  }

  /**
   * Each unit maps to the Calendar field whose add rolls over correctly. For example, Month keeps
   * the day of month where possible instead of adding a fixed number of milliseconds.
   */
  private static void addTimeUnitToCalendar(Calendar calendar, int delta, TimeUnit unit) {
    switch (unit) {
      case Millisecond:
        calendar.add(Calendar.MILLISECOND, delta);
        break;
      case Second:
        calendar.add(Calendar.SECOND, delta);
        break;
      case Minute:
        calendar.add(Calendar.MINUTE, delta);
        break;
      case Hour:
        calendar.add(Calendar.HOUR_OF_DAY, delta);
        break;
      case Day:
        calendar.add(Calendar.DATE, delta);
        break;
      case Week:
        calendar.add(Calendar.WEEK_OF_YEAR, delta);
        break;
      case Month:
        calendar.add(Calendar.MONTH, delta);
        break;
      case Year:
        calendar.add(Calendar.YEAR, delta);
        break;
      default:
        throw new DravivoRuntimeException("Unknown time unit '" + unit + "'");
    }
  }

  /**
   * The trim methods form a chain: each calls the next finer one, then clears one more field.
   * Trimming to years therefore zeroes millisecond, second, minute and hour and sets day 1 of
   * January. The result stays a Calendar in the chosen zone.
   */
  Calendar evaluateTrimToSeconds(Date date, boolean interpretAsUTC, Context context) {
    Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(interpretAsUTC, context);
    calendar.setTime(date);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar;
  }

  Calendar evaluateTrimToMinutes(Date date, boolean interpretAsUTC, Context context) {
    Calendar calendar = evaluateTrimToSeconds(date, interpretAsUTC, context);
    calendar.set(Calendar.SECOND, 0);
    return calendar;
  }

  Calendar evaluateTrimToHours(Date date, boolean interpretAsUTC, Context context) {
    Calendar calendar = evaluateTrimToMinutes(date, interpretAsUTC, context);
    calendar.set(Calendar.MINUTE, 0);
    return calendar;
  }

  Calendar evaluateTrimToDays(Date date, boolean interpretAsUTC, Context context) {
    Calendar calendar = evaluateTrimToHours(date, interpretAsUTC, context);
    // HOUR_OF_DAY rather than HOUR is cleared, so the result is midnight and not noon for
    // afternoon times.
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    return calendar;
  }

  Calendar evaluateTrimToMonths(Date date, boolean interpretAsUTC, Context context) {
    Calendar calendar = evaluateTrimToDays(date, interpretAsUTC, context);
    calendar.set(Calendar.DATE, 1);
    return calendar;
  }

  Calendar evaluateTrimToYears(Date date, boolean interpretAsUTC, Context context) {
    Calendar calendar = evaluateTrimToMonths(date, interpretAsUTC, context);
    calendar.set(Calendar.MONTH, 0);
    return calendar;
  }

}
