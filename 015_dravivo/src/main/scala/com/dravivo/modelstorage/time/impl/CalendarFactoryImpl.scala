/*
 * Builds Calendar instances for a time zone and locale, applying the project model's
 * first-day-of-week setting unless it is DEFAULT. The context overloads resolve the context
 * locale, and a UTC or context time zone, then hand off to the time-zone-and-locale overload.
 */
package com.dravivo.modelstorage.time.impl

import com.dravivo.basis.action.Context
import com.dravivo.model.settings.ModelFirstDayOfWeekEnum
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.modelstorage.time.CalendarFactory
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.timezone.TimeZoneUtil
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import java.util.{Calendar, Locale, TimeZone}

@Component(
  service = Array(classOf[CalendarFactory])
)
class CalendarFactoryImpl @Activate()(@Reference projectModelStore: ProjectModelStore) extends CalendarFactory {

  private def firstDayOfWeek: ModelFirstDayOfWeekEnum = {
    projectModelStore.getProjectSettings.modelSettings.firstDayOfWeek
  }

  override def newCalendar(timeZone: TimeZone, locale: Locale): Calendar = {
    val calendar = Calendar.getInstance(timeZone, locale)

    // The setting is read from the project store on each call, so a change applies to the next
    // calendar. The enum's ordinal is passed as the Calendar day number, so the enum's order must
    // match those constants.
    if (firstDayOfWeek != ModelFirstDayOfWeekEnum.DEFAULT) {
      calendar.setFirstDayOfWeek(firstDayOfWeek.ordinal())
    }
    calendar
  }

  override def newCalendar(timeZone: TimeZone, context: IContext): Calendar = {
    // The cast throws ClassCastException for any IContext that is not a Context.
    val localeFromContext = context.asInstanceOf[Context].getSession.getComponent.core.getLocale(context)
    newCalendar(timeZone, localeFromContext)
  }

  override def newCalendar(context: IContext, utc: Boolean): Calendar = {
    val timeZone = TimeZoneUtil.timeZone(context, utc)
    newCalendar(timeZone, context)
  }
}
