/*
 * Keeps the model's scheduled events together with periodic actions registered at runtime, and
 * brings the stored task objects that carry a scheduled event name into line with them.
 * synchronize marks the registry initialized and filters events by the configured execution mode.
 * Events with a schedule get a reused or new task, whose start time comes from the calendar rules
 * in the companion or from a periodic action's initial delay. Those tasks are committed, stored
 * tasks for events no longer scheduled are deleted, and events without a schedule go to the action
 * manager. registerPeriodicAction only works before synchronize, and lookup and wrapTask map a
 * task back to its event afterwards.
 */
package com.dravivo.modules.queue

import cats.implicits._
import com.dravivo.basis.actionmanagement.UserScheduledAction
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.conf.Configuration
import com.dravivo.logging.ILogNode
import com.dravivo.model.scheduledevents._
import com.dravivo.modelstorage.{ComponentModelStore, LazyContainer}
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.util.timezone.TimeZoneUtil

import java.text.SimpleDateFormat
import java.util.{Calendar, Date, Locale, TimeZone, UUID}
import scala.concurrent.duration.FiniteDuration
import scala.util.{Success, Try}
import com.dravivo.core.conf.{Configuration => CoreConfiguration}

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters.{ListHasAsScala, SeqHasAsJava}

/**
 * nodeId is by-name, so it is evaluated only when wrapTask builds a WrappedTask, not when this
 * instance is created. Keys of events are compared with the scheduled event name stored on tasks
 * in lookup and wrapTask.
 */
class ScheduledEvents private (val events: Map[String, ModelScheduledEvent],
                               val serverTimeZone: TimeZone,
                               nodeId: => IDravivoIdentifier) {
  import ScheduledEvents.{PeriodicActionSchedule, WrappedTask}
  /**
   * Set once by synchronize; from then on registerPeriodicAction fails its require check.
   */
  @volatile private var initialized: Boolean = false
  /**
   * Periodic actions are merged into the enabled events in every configuration mode, so NONE or
   * SPECIFIED never drop them.
   */
  private val periodicActions: TrieMap[String, ModelScheduledEvent] = TrieMap.empty

  def setInitialized(): Unit = initialized = true

  /**
   * Sets initialized first, so no periodic action can be registered once scheduling has started.
   * If any existing task cannot be converted, the Failure is returned and nothing is committed,
   * deleted or handed to the action manager. Exceptions from the calendar rules escape rather than
   * becoming a Failure.
   */
  def synchronize(configuration: Configuration, component: LocalComponent)(implicit context: IContext, core: InternalCore): Try[Unit] = {
    this.setInitialized()
    implicit val logger: ILogNode = core.getLogger("ActionManager")
    val now = new Date()

    val existingEvents = retrieveExistingEvents()
    // Events without a schedule (None) are the legacy ones; periodic actions always have a
    // schedule and so always become tasks.
    val (scheduleEvents, legacyEvents) = filterEnabledEvents(configuration).partition { case (_, event) => event.schedule.nonEmpty }

    // sequence turns the per-event Try values into one Try of all entities, failing on the first
    // failed conversion.
    val toCommit = scheduleEvents.values.map(getOrCreateTask(_, existingEvents, now)).toSeq.sequence
    // A stored task is deleted when its name is not among the enabled scheduled events. That
    // covers events disabled by configuration, events gone from the model, and legacy events that
    // still have a task.
    val toDelete = existingEvents collect { case (name, taskObject) if !scheduleEvents.contains(name) => taskObject }

    toCommit map { objectsToCommit =>
      // New and updated tasks are committed before stale ones are deleted.
      core.commit(context, objectsToCommit.asJava)
      core.delete(context, toDelete.toSeq.asJava)

      component.actionManager.scheduleModelDefinedEvents(component, legacyEvents)
    }
  }

  /**
   * Finds every Task entity with a non-empty scheduled event name. If two tasks share a name,
   * toMap keeps only the last, so the other is neither reused nor deleted.
   */
  private def retrieveExistingEvents()(implicit context: IContext, core: InternalCore): Map[String, IDravivoObject] = {
    val eventTasks = core.retrieveXPathQuery(context, s"//${Task.Entity}[${Task.Attr.ScheduledEventName} != empty]").asScala
    eventTasks.map(task => task.getValue(context, Task.Attr.ScheduledEventName).asInstanceOf[String] -> task).toMap
  }

  /**
   * Periodic actions are appended after the configuration filter, so one with the same name
   * replaces a model event.
   */
  private def filterEnabledEvents(configuration: Configuration)(implicit logger: ILogNode): Map[String, ModelScheduledEvent] = {
    val enabledEvents: Map[String, ModelScheduledEvent] = configuration.getScheduledEventExecution match {
      case CoreConfiguration.ScheduledEventExecution.SPECIFIED =>
        val specified = configuration.getMyScheduledEvents
        // An event is enabled only when the configured list contains its map key.
        val (enabled, disabled) = events.partition { case (name, _) => specified.contains(name) }
        disabled.keys.foreach(name => logger.info(s"ActionFactory: NOT scheduling $name (not enabled in configuration)."))
        enabled

      case CoreConfiguration.ScheduledEventExecution.ALL =>
        events

      case CoreConfiguration.ScheduledEventExecution.NONE =>
        events.keys.foreach(name => logger.info(s"ActionFactory: NOT scheduling $name (disabled in configuration)."))
        Map.empty
    }

    enabledEvents ++ periodicActions
  }

  /**
   * Reusing the stored task keeps its identity. A new task is stamped with the qualified name so
   * the next retrieveExistingEvents finds it again. The log line is written even when converting
   * an existing task fails.
   */
  private def getOrCreateTask(event: ModelScheduledEvent, existingEvents: Map[String, IDravivoObject], now: Date)(implicit context: IContext, core: InternalCore, logger: ILogNode): Try[IDravivoObject] = {
    val task = existingEvents.get(event.qualifiedName) match {
      case Some(existingObject) =>
        Task.fromEntity(existingObject)

      case None =>
        val newTask = instantiateTask(event)
        newTask.setScheduledEventName(event.qualifiedName)
        Success(newTask)
    }

    // Periodic actions start at wall-clock time plus their initial delay, not at now; every other
    // schedule gets the next matching calendar time after now.
    val startTime = event.schedule match {
      case Some(schedule: PeriodicActionSchedule) =>
        new Date(System.currentTimeMillis + schedule.initialDelay.toMillis)

      case _ =>
        determineNextTime(event, now)
    }

    // The server zone name is shown only for non-UTC events, because only those are computed in
    // that zone by determineNextTime.
    val serverTimeZoneText = if (event.timeZone != ModelTimeZoneEnum.UTC) s": ${serverTimeZone.getDisplayName}" else ""

    logger.info(s"Scheduling ${event.qualifiedName} every ${ScheduledEvents.describe(event.schedule)}, starting from ${ScheduledEvents.format.format(startTime)} (${event.timeZone}$serverTimeZoneText)")

    task map { t =>
      t.setQueue(TaskQueueManager.ScheduledEventsQueue)
      t.setStartTime(startTime)
      t.entity
    }
  }

  /**
   * microflow.get throws for an event without a microflow; registerPeriodicAction always sets it
   * to the action name.
   */
  private def instantiateTask(event: ModelScheduledEvent)(implicit context: IContext, core: InternalCore): Task = event.schedule match {
    case Some(_: PeriodicActionSchedule) =>
      Task(core, event.microflow.get, Seq.empty)

    case _ =>
      // Scheduled event without parameter, pass empty map:
      Task(core, event.microflow.get, Map.empty[String, com.dravivo.basis.value.DravivoValue])
  }

  /**
   * Builds a calendar in the server time zone unless the event is UTC, positions it at after, and
   * lets the matching setNextTime move it forward. Unsupported or missing schedules throw.
   */
  def determineNextTime(event: ModelScheduledEvent, after: Date): Date = {
    val mtze = event.timeZone
    val calendar = if (mtze != ModelTimeZoneEnum.UTC) Calendar.getInstance(serverTimeZone) else Calendar.getInstance(TimeZoneUtil.utcTimeZone)
    calendar.setTime(after)

    event.schedule match {
      case Some(schedule: ModelYearDateSchedule) =>
        ScheduledEvents.setNextTime(calendar, schedule, after)

      case Some(schedule: ModelYearWeekdaySchedule) =>
        ScheduledEvents.setNextTime(calendar, schedule, after)

      case Some(schedule: ModelMonthDateSchedule) =>
        ScheduledEvents.setNextTime(calendar, schedule, after)

      case Some(schedule: ModelMonthWeekdaySchedule) =>
        ScheduledEvents.setNextTime(calendar, schedule, after)

      case Some(schedule: ModelWeekSchedule) =>
        ScheduledEvents.setNextTime(calendar, schedule, after)

      case Some(schedule: ModelDaySchedule) =>
        ScheduledEvents.setNextTime(calendar, schedule, after)

      case Some(schedule: ModelHourSchedule) =>
        ScheduledEvents.setNextTime(calendar, schedule, after)

      case Some(schedule: ModelMinuteSchedule) =>
        // The minute rule takes no after argument; it works from the calendar already set to
        // after.
        ScheduledEvents.setNextTime(calendar, schedule)

      case Some(schedule: PeriodicActionSchedule) =>
        // A periodic action's next time is simply after plus the period in milliseconds.
        calendar.add(Calendar.MILLISECOND, schedule.period.toMillis.toInt)

      case Some(schedule) =>
        throw new DravivoRuntimeException(s"Unsupported schedule: ${schedule.getClass.getSimpleName}.")

      case None =>
        throw new DravivoRuntimeException("Legacy schedules are not supported.")
    }

    calendar.getTime
  }

  /**
   * Builds a ModelScheduledEvent from the prototype, using the name as microflow, name and
   * qualified name. Registering the same name again replaces the earlier entry.
   */
  def registerPeriodicAction(name: String, initialDelay: FiniteDuration, period: FiniteDuration): Unit = {
    require(!initialized, "Cannot register periodic actions as scheduled event system is already initialized.")

    val schedule = PeriodicActionSchedule(initialDelay, period)

    periodicActions += name -> ScheduledEvents.ClusterActionPrototype.copy(
      schedule = Some(schedule),
      microflow = Some(name),
      name = name,
      qualifiedName = name)
  }

  /**
   * A periodic action wins over a model event of the same name; a task without a scheduled event
   * name gives None.
   */
  def lookup(task: Task)(implicit context: IContext): Option[ModelScheduledEvent] =
    task.getScheduledEventName flatMap (name => periodicActions.get(name).orElse(events.get(name)))

  /**
   * Only model events are wrapped; an unknown name or a periodic action name gives None. The
   * wrapper logs each execution with the event name, its documentation and the node id.
   */
  def wrapTask(task: Task, eventName: String): Option[Task] = {
    events.get(eventName) map { modelEvent => new WrappedTask(eventName, modelEvent.documentation, nodeId, task) }
  }
}

object ScheduledEvents {
  /**
   * Reads the time zone code from the model settings; Java's TimeZone.getTimeZone falls back to
   * GMT for an unknown code.
   */
  def apply(store: ComponentModelStore, nodeId: => IDravivoIdentifier) = {
    val timeZone = TimeZone.getTimeZone(store.settings().modelSettings.scheduledEventTimeZoneCode)
    new ScheduledEvents(store.scheduledEvents, timeZone, nodeId)
  }

  /**
   * Each instance gets a fresh random id, and the container is always empty.
   */
  private[queue] case class PeriodicActionSchedule(initialDelay: FiniteDuration, period: FiniteDuration) extends ModelSchedule {
    override val id: UUID = RandomUuid.weakUuid()
    override val container: LazyContainer = () => None
  }

  /**
   * Delegates validation and execution to the wrapped task. duplicate rewraps the copy so it keeps
   * the execution logging.
   */
  private class WrappedTask(name: String, description: String, nodeId: IDravivoIdentifier, task: Task) extends Task(task.name, task.entity) {
    override def validate(core: InternalCore)(implicit sudoContext: IContext): Option[String] =
      task.validate(core)(sudoContext)

    override def duplicate(core: InternalCore)(implicit sudoContext: IContext): Task =
      new WrappedTask(name, description, nodeId, task.duplicate(core)(sudoContext))

    override def execute(core: InternalCore): Try[Unit] =
      // Each run is logged under a newly created system context, with the event name, description
      // and node id.
      UserScheduledAction.logExecution(core, core.createSystemContext, name, description, nodeId)(task.execute(core))

    override def toString: String = s"$task for scheduled event '$name'"
  }

  /**
   * Template for periodic actions: UTC time zone, so their times use a UTC calendar, with the
   * DELAYNEXT overlap strategy. registerPeriodicAction fills in schedule, microflow and names.
   */
  private val ClusterActionPrototype = ModelScheduledEvent(
    RandomUuid.weakUuid(),
    new Date(),
    ModelTimeZoneEnum.UTC,
    None,
    ModelOverlapStrategy.DELAYNEXT,
    0,
    ModelIntervalType.SECOND,
    None,
    "",
    "",
    "",
    () => None)

  /**
   * Produces the text after "every" in the scheduling log line. An hour schedule with multiplier 2
   * and minuteOffset 30 gives "2 hours at 30 minutes", and multiplier 1 with offset 0 gives
   * "hour".
   */
  private def describe(schedule: Option[ModelSchedule]): String =
    schedule match {
      case Some(s: ModelYearDateSchedule) =>
        def at(h: Int, m: Int): String = f"at $h%02d:$m%02d"
        f"year on ${s.month}%02d-${s.dayOfMonth}%02d ${at(s.hourOfDay, s.minuteOfHour)}%s"

      case Some(s: ModelYearWeekdaySchedule) =>
        def at(h: Int, m: Int): String = f"at $h%02d:$m%02d"
        def selected(selector: ModelDaySelector): String = selector.toString.toLowerCase(Locale.ROOT)
        def day(weekday: ModelWeekday): String = weekday.toString.toLowerCase(Locale.ROOT)
        f"year on the ${selected(s.daySelector)} ${day(s.weekday)} of month ${s.month}%02d ${at(s.hourOfDay, s.minuteOfHour)}"

      case Some(s: ModelMonthDateSchedule) =>
        def at(h: Int, m: Int): String = f"at $h%02d:$m%02d"
        val frequency = if (s.multiplier == 1) "month" else f"${s.multiplier} months starting from month ${s.monthOffset}%02d"
        f"$frequency on day ${s.dayOfMonth}%02d ${at(s.hourOfDay, s.minuteOfHour)}"

      case Some(s: ModelMonthWeekdaySchedule) =>
        def at(h: Int, m: Int): String = f"at $h%02d:$m%02d"
        def selected(selector: ModelDaySelector): String = selector.toString.toLowerCase(Locale.ROOT)
        def day(weekday: ModelWeekday): String = weekday.toString.toLowerCase(Locale.ROOT)
        val frequency = if (s.multiplier == 1) "month" else f"${s.multiplier} months starting from month ${s.monthOffset}%02d"
        s"$frequency on the ${selected(s.daySelector)} ${day(s.weekday)} ${at(s.hourOfDay, s.minuteOfHour)}"

      case Some(s: ModelWeekSchedule) =>
        def at(h: Int, m: Int): String = f"at $h%02d:$m%02d"
        def day(weekday: ModelWeekday): String = weekday.toString.toLowerCase(Locale.ROOT)
        // The numbers 1 to 7 from weekdays index ModelWeekday.values with i - 1, so that enum's
        // order is taken as Sunday first.
        val days = weekdays(s) map (i => day(ModelWeekday.values()(i - 1))) mkString ", "
        s"week on $days ${at(s.hourOfDay, s.minuteOfHour)}"

      case Some(s: ModelDaySchedule) =>
        def at(h: Int, m: Int): String = f"at $h%02d:$m%02d"
        s"day ${at(s.hourOfDay, s.minuteOfHour)}"

      case Some(s: ModelHourSchedule) =>
        val frequency = if (s.multiplier == 1) "hour" else s"${s.multiplier} hours"
        val offset = if (s.minuteOffset > 0) s" at ${s.minuteOffset} minutes" else ""
        s"$frequency$offset"

      case Some(s: ModelMinuteSchedule) =>
        s"${s.multiplier} minutes"

      case Some(s: PeriodicActionSchedule) =>
        s.period.toString

      case Some(s) =>
        throw new DravivoRuntimeException(s"Unsupported schedule: ${s.getClass.getSimpleName}.")

      case None =>
        throw new DravivoRuntimeException("Legacy schedules are not supported.")
    }

  /**
   * Places the date in the calendar's current year and moves one year on if that moment is not
   * strictly after after. In a year without that day, a day of 31 in a 30-day month is clamped by
   * setDay.
   */
  private def setNextTime(calendar: Calendar, schedule: ModelYearDateSchedule, after: Date): Unit = {
    setTime(calendar, schedule.hourOfDay, schedule.minuteOfHour)
    setDay(calendar, schedule.month, schedule.dayOfMonth)

    if (calendar.getTimeInMillis <= after.getTime)
      calendar.add(Calendar.YEAR, 1)
  }

  private def setNextTime(calendar: Calendar, schedule: ModelYearWeekdaySchedule, after: Date): Unit = {
    setTime(calendar, schedule.hourOfDay, schedule.minuteOfHour)
    setWeekday(calendar, schedule.month, schedule.daySelector, schedule.weekday)

    // The nth weekday falls on a different date in the next year, so it is recomputed after the
    // year is added.
    if (calendar.getTimeInMillis <= after.getTime) {
      calendar.add(Calendar.YEAR, 1)
      setWeekday(calendar, schedule.month, schedule.daySelector, schedule.weekday)
    }
  }

  /**
   * Months run from monthOffset + 1 in steps of multiplier. Multiplier 3 with offset 1 gives
   * February, May, August and November. Because multiplier divides 12, the same months recur every
   * year.
   */
  private def setNextTime(calendar: Calendar, schedule: ModelMonthDateSchedule, after: Date): Unit = {
    verify(schedule.multiplier > 0, s"multiplier must be positive; was ${schedule.multiplier}.")
    verify(12 % schedule.multiplier == 0, s"multiplier must be a divisor of 12; was ${schedule.multiplier}.")
    verify(schedule.monthOffset < schedule.multiplier, s"monthOffset must be less than multiplier; was ${schedule.monthOffset}.")

    setTime(calendar, schedule.hourOfDay, schedule.minuteOfHour)
    setDay(calendar, schedule.monthOffset + 1, schedule.dayOfMonth)

    while (calendar.getTimeInMillis <= after.getTime) {
      // Going back to day 1 before adding months stops day 31 from spilling into the following
      // month. Afterwards the day is clamped, so day 31 in April becomes the 30th.
      calendar.set(Calendar.DATE, 1)
      calendar.add(Calendar.MONTH, schedule.multiplier)
      calendar.set(Calendar.DAY_OF_MONTH, schedule.dayOfMonth min calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
    }
  }

  private def setNextTime(calendar: Calendar, schedule: ModelMonthWeekdaySchedule, after: Date): Unit = {
    verify(schedule.multiplier > 0, s"multiplier must be positive; was ${schedule.multiplier}.")
    verify(12 % schedule.multiplier == 0, s"multiplier must be a divisor of 12; was ${schedule.multiplier}.")
    verify(schedule.monthOffset < schedule.multiplier, s"monthOffset must be less than multiplier; was ${schedule.monthOffset}.")

    setTime(calendar, schedule.hourOfDay, schedule.minuteOfHour)
    setWeekday(calendar, schedule.monthOffset + 1, schedule.daySelector, schedule.weekday)

    // Each step lands on the first of a later month, and the nth or last weekday is then found
    // again in that month.
    while (calendar.getTimeInMillis <= after.getTime) {
      calendar.set(Calendar.DATE, 1)
      calendar.add(Calendar.MONTH, schedule.multiplier)
      setWeekday(calendar, calendar.get(Calendar.MONTH) + 1, schedule.daySelector, schedule.weekday)
    }
  }

  /**
   * Starts at the given time today and moves forward a day at a time until the moment is strictly
   * after after and falls on a selected weekday, which takes at most eight steps. Without the
   * non-empty check the loop would never end.
   */
  private def setNextTime(calendar: Calendar, schedule: ModelWeekSchedule, after: Date): Unit = {
    val days = weekdays(schedule).toSet
    verify(days.nonEmpty, "At least one day should be set in weekly schedule.")

    setTime(calendar, schedule.hourOfDay, schedule.minuteOfHour)

    while (calendar.getTimeInMillis <= after.getTime || !days.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
      calendar.add(Calendar.DAY_OF_YEAR, 1)
    }
  }

  private def setNextTime(calendar: Calendar, schedule: ModelDaySchedule, after: Date): Unit = {
    setTime(calendar, schedule.hourOfDay, schedule.minuteOfHour)

    // If today's time has already passed (or equals after), tomorrow at the same time is used.
    if (calendar.getTimeInMillis <= after.getTime)
      calendar.add(Calendar.DAY_OF_YEAR, 1)
  }

  /**
   * Slots start minuteOffset minutes after today's midnight and repeat every multiplier hours.
   * Multiplier 6 with offset 90 gives 01:30, 07:30, 13:30 and 19:30. Dividing 24 keeps the slots
   * the same every day.
   */
  private def setNextTime(calendar: Calendar, schedule: ModelHourSchedule, after: Date): Unit = {
    verify(schedule.multiplier > 0, s"multiplier must be positive; was ${schedule.multiplier}.")
    verify(24 % schedule.multiplier == 0, s"multiplier must be a divisor of 24; was ${schedule.multiplier}.")
    verify(schedule.minuteOffset >= 0, s"minuteOffset must not be negative; was ${schedule.minuteOffset}.")
    verify(schedule.minuteOffset < schedule.multiplier * 60, s"minuteOffset must be less than multiplier * 60; was ${schedule.minuteOffset}.")

    setTime(calendar, schedule.minuteOffset / 60, schedule.minuteOffset % 60)

    while (calendar.getTimeInMillis <= after.getTime)
      calendar.add(Calendar.HOUR_OF_DAY, schedule.multiplier)
  }

  private def setNextTime(calendar: Calendar, schedule: ModelMinuteSchedule): Unit = {
    // If multiplier does not divide 60, we cannot simply set the minutes to 0. Example: every 45 minutes
    verify(schedule.multiplier > 0, s"multiplier must be positive; was ${schedule.multiplier}.")
    verify(60 % schedule.multiplier == 0, s"multiplier must be a divisor of 60; was ${schedule.multiplier}.")

    // After (every 15 minutes):
    // 5:45 -> 6:00
    // 5:46 -> 6:00
    // 5:07 -> 5:15
    val minutes = calendar.get(Calendar.MINUTE)
    // At 5:45 this sets MINUTE to 60, and the lenient Calendar rolls it to 6:00. The result is
    // strictly later than the input, even when the input is already on a boundary.
    calendar.set(Calendar.MINUTE, minutes + (schedule.multiplier - minutes % schedule.multiplier))
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
  }

  /**
   * Seconds and milliseconds are cleared so candidates are whole minutes and compare cleanly
   * against after.
   */
  private def setTime(calendar: Calendar, hourOfDay: Int, minuteOfHour: Int): Unit = {
    verify(hourOfDay >= 0 && hourOfDay < 24, s"hourOfDay must be in the range [0-23]; was $hourOfDay.")
    verify(minuteOfHour >= 0 && minuteOfHour <= 59, s"minuteOfHour must be in the range [0-59]; was $minuteOfHour.")

    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
    calendar.set(Calendar.MINUTE, minuteOfHour)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
  }

  /**
   * Keeps the calendar's year. Asking for day 31 of month 2 in a non-leap year gives February 28.
   */
  private def setDay(calendar: Calendar, month: Int, dayOfMonth: Int): Unit = {
    verify(month >= 1 && month <= 12, s"month must be in the range [1-12]; was $month.")
    verify(dayOfMonth >= 1 && dayOfMonth <= 31, s"dayOfMonth must be in the range [1-31]; was $dayOfMonth.")

    // First day so we can safely changes months:
    calendar.set(Calendar.DATE, 1)
    calendar.set(Calendar.MONTH, month - 1)

    // Next, fix day issue (e.g. if new month has less days):
    val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth min maxDay)
  }

  /**
   * Weekday ordinals are compared with DAY_OF_WEEK - 1, so ordinal 0 is taken as Sunday. Take a
   * month starting on Wednesday (3) and a Monday (1): the first Monday is offset (1 - 3 + 7) % 7 =
   * 5 days on, the 6th, and the selector ordinal adds whole weeks.
   */
  private def setWeekday(calendar: Calendar, month: Int, selector: ModelDaySelector, weekday: ModelWeekday): Unit = {
    verify(month >= 1 && month <= 12, s"month must be in the range [1-12]; was $month.")

    // First day so we can safely change to next month:
    calendar.set(Calendar.DATE, 1)
    calendar.set(Calendar.MONTH, month - 1)

    if (selector == ModelDaySelector.LAST) {
      calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
      // For LAST, the code steps back from the month's last day. If that day is a Saturday (6) and
      // Friday (5) is wanted, the offset (6 - 5 + 7) % 7 = 1 moves back one day.
      val offset = (calendar.get(Calendar.DAY_OF_WEEK) - 1 - weekday.ordinal + 7) % 7
      calendar.add(Calendar.DATE, -offset)
    } else {
      val offset = (weekday.ordinal - (calendar.get(Calendar.DAY_OF_WEEK) - 1) + 7) % 7
      calendar.add(Calendar.DATE, offset + 7 * selector.ordinal)
    }
  }

  /**
   * Yields Calendar DAY_OF_WEEK numbers, Sunday = 1 to Saturday = 7, in week order.
   */
  private def weekdays(schedule: ModelWeekSchedule): Iterable[Int] =
    Option.when(schedule.sunday)(1) ++
    Option.when(schedule.monday)(2) ++
    Option.when(schedule.tuesday)(3) ++
    Option.when(schedule.wednesday)(4) ++
    Option.when(schedule.thursday)(5) ++
    Option.when(schedule.friday)(6) ++
    Option.when(schedule.saturday)(7)

  /**
   * Throws instead of returning a Failure, so a broken schedule aborts synchronize with an
   * exception.
   */
  private def verify(condition: Boolean, message: String): Unit =
    if (!condition)
      throw new DravivoRuntimeException(message)

  /**
   * Uses the JVM's default time zone, so logged start times may differ from the event's own zone.
   */
  private val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
}
