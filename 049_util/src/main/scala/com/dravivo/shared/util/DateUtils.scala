package com.dravivo.shared.util

import java.text.SimpleDateFormat
import java.time.format.{DateTimeFormatter, DateTimeFormatterBuilder, ResolverStyle}
import java.time.temporal.ChronoField
import java.time.{DateTimeException, LocalDate, LocalDateTime, ZoneId, ZoneOffset, ZonedDateTime}
import java.util.{Date, Locale, TimeZone}

object DateUtils {

  val YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
  val YYYY_MM_DD = "yyyy-MM-dd"

  // Iso Date Time Formatter
  /**
    * Magic here: the formatter parse both a date in format 'yyyy-mm-ddTHH:MM:ssZ' and ''yyyy-mm-ddTHH:MM:ss+HH:mm' into a ZonedDateTime object
    */
  private val isoDateTimeFormatter: DateTimeFormatter = new DateTimeFormatterBuilder()
    .append(DateTimeFormatter.ISO_DATE_TIME)
    .optionalStart().appendOffset("+HHMM", "+0000").optionalEnd() //case when date format is "2018-07-09T09:06:12+0000"
    .optionalStart().appendOffset("+HH", "Z").optionalEnd() //case when date format is "2018-07-09T09:06:12Z"
    .toFormatter()
    .withResolverStyle(ResolverStyle.STRICT)

  /**
   * Keyed by pattern length (19, 16 and 10 characters), so every pattern here must have a distinct
   * length.
   */
  private val dateFormatterMap: Map[Int, DateTimeFormatter] = List(
    "uuuu-MM-dd HH:mm:ss",
    "uuuu-MM-dd HH:mm",
    "uuuu-MM-dd")
    .map(createDateTimeFormatter)
    .toMap

  /**
    * Datetime strings without timezone info are interpreted in the given zone; strings with timezone info are converted to it.
    * Returns null for a null or empty string.
    */
  def parseDateIntoZonedDateTime(dateToParse: String, tz: ZoneId): ZonedDateTime = {
    Option(dateToParse)
      .filterNot(_.isEmpty)
      .map(value =>
        if (value.toUpperCase(Locale.ROOT).contains("T")) {
          try {
            //try to parse a ZonedDateTime (This will work if the datetime format has timezone info).
            ZonedDateTime.parse(value, isoDateTimeFormatter).withZoneSameInstant(tz) //For conversion of time, We use withZoneSameInstant and not withZoneSameLocal.
          } catch {
            // Retry as a local datetime in tz; if this parse also fails, its exception reaches the
            // caller.
            case dateTimeException: DateTimeException =>
              //Ok so the datetime does not have a timezone Z or +xxxx. Let's parse a LocalDateTime and convert it to a ZonedDateTime
              LocalDateTime.parse(value, isoDateTimeFormatter).atZone(tz)
          }
        } else {
          //try to parse a datetime with Only date.
          LocalDate.parse(value, DateTimeFormatter.ISO_DATE).atStartOfDay().atZone(tz)
        }).orNull
  }

  def parseDateIntoZonedDateTime(valueThatMaybeEmpty: String, tz: TimeZone): ZonedDateTime = {
    parseDateIntoZonedDateTime(valueThatMaybeEmpty, tz.toZoneId)
  }

  def parseDate(value: String): Date = {
    // Date-only and zone-less values are read as UTC, so "2020-01-05" becomes midnight UTC.
    parseDate(value, TimeZone.getTimeZone("UTC").toZoneId)
  }

  def parseDate(value: String, dateTimeZone: ZoneId): Date = {
    Option(parseDateIntoZonedDateTime(value, dateTimeZone))
      .map(zonedDateTime => Date.from(zonedDateTime.toInstant))
      .orNull
  }

  /**
   * An unknown zone ID makes TimeZone fall back to GMT rather than failing.
   */
  def convertDate(date: Date, format: String, timeZone: String): String = {
    val df = createSimpleDateFormat(format)
    df.setTimeZone(TimeZone.getTimeZone(timeZone))
    df.format(date)
  }

  private def createDateTimeFormatter(pattern: String) = {
    // STRICT rejects impossible dates like 2021-02-30; it needs 'uuuu' because 'yyyy' under STRICT
    // also requires an era.
    val formatter = new DateTimeFormatterBuilder()
      .appendPattern(pattern)
      .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
      .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
      .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
      .toFormatter()
      .withResolverStyle(ResolverStyle.STRICT)

    (pattern.length, formatter)
  }

  def parseDefaultDateValue(modelDateTime : String) : Date = {
    // Input length picks the pattern, e.g. "2020-01-05 10:30" (16 chars) uses "uuuu-MM-dd HH:mm";
    // other lengths throw.
    val formatter = dateFormatterMap.getOrElse(modelDateTime.length(), throw new IllegalArgumentException(s"Unexpected size for default date value '${modelDateTime}'"))
    val localDateTime = LocalDateTime.parse(modelDateTime, formatter)
    // Default values are read as UTC, independent of the JVM default zone.
    val zonedDateTime = localDateTime.atOffset(ZoneOffset.UTC)
    Date.from(zonedDateTime.toInstant)
  }

  def createSimpleDateFormat(pattern: String): SimpleDateFormat = {
    val sdf = new SimpleDateFormat(pattern)
    // Non-lenient: out-of-range fields like month 13 throw ParseException instead of rolling over.
    sdf.setLenient(false)
    sdf
  }

  def createSimpleDateFormat(pattern: String, locale: Locale): SimpleDateFormat = {
    val sdf = new SimpleDateFormat(pattern, locale)
    sdf.setLenient(false)
    sdf
  }

}
