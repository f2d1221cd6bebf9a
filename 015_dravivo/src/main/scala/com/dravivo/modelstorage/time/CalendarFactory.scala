package com.dravivo.modelstorage.time

import com.dravivo.systemwideinterfaces.core.IContext
import java.util.{Calendar, Locale, TimeZone}

/**
 * The overloads differ only in where the time zone and locale come from. The context forms take
 * the locale from the context, and the last also picks UTC or the context's zone.
 */
trait CalendarFactory {

  /**
    * @param timeZone the time zone.
    * @param locale the locale.
    * @return a new Calendar instance with the specified time zone and locale.
    */
  def newCalendar(timeZone: TimeZone, locale: Locale): Calendar

  /**
    * @param timeZone the time zone.
    * @param context the context providing a locale.
    * @return a new Calendar instance with the specified time zone and context locale.
    */
  def newCalendar(timeZone: TimeZone, context: IContext): Calendar

  /**
    * @param context the context.
    * @param utc true, if UTC time zone is to be used; false, if context time zone is to be used.
    * @return a new Calendar instance with the time zone time zone appropriately selected (UTC or context-following)
    *         and the context locale.
    */
  def newCalendar(context: IContext, utc: Boolean): Calendar

}
