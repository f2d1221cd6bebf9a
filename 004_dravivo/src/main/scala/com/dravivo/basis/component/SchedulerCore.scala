package com.dravivo.basis.component

import java.time.Instant
import java.util.Date
import java.util.concurrent.{RunnableScheduledFuture, ScheduledFuture, TimeUnit}

import com.dravivo.basis.actionmanagement.{ActionManager, UserScheduledAction}
import com.dravivo.systemwideinterfaces.core.ICoreAction

import scala.concurrent.duration.FiniteDuration

private[component] trait SchedulerCore {
  self: InternalCore =>

  override def getScheduledActionCount: Int = actionManager.getScheduledActionCount

  /**
    * Remove a future from the Scheduler
    *
    * @param future The scheduled future returned by #schedule, #scheduleAtFixedRate, #scheduleWithFixedDelay
    * @return success of the removal
    */
  override def removeScheduledFuture(future: RunnableScheduledFuture[_]): Boolean = actionManager.removeScheduledFuture(future)

  /**
   * The result of the removal is not checked, so the action is scheduled again even if the old
   * future had already run or been removed. Callers must keep the returned future, since the one
   * passed in is no longer scheduled.
   */
  override def reschedule[R](future: RunnableScheduledFuture[R], action: ICoreAction[R], newDelay: Long, timeUnit: TimeUnit): ScheduledFuture[_] = {
    actionManager.removeScheduledFuture(future)
    schedule(action, newDelay, timeUnit)
  }

  /**
    * Schedules a user action and returns the scheduled action
    *
    * @param actionName The qualified name of the action
    * @param date       The date on which the action should be executed
    * @return the scheduled action
    */
  override def schedule(actionName: String, date: Date): RunnableScheduledFuture[_] = {
    require(date != null, "The execution date must not be null.")
    // The action name is used as both the display name and the qualified action name, and the
    // description is empty.
    actionManager.schedule(new UserScheduledAction(cm, cm.runtime.getLogManager, actionName, "", actionName), date)
  }

  override def schedule[R](action: ICoreAction[R], delay: Long, timeUnit: TimeUnit): RunnableScheduledFuture[_] = {
    require(action != null, "Action should not be null")
    require(delay >= 0, "Delay should be larger than or equal to zero")
    require(timeUnit != null, "Time unit should not be null")
    actionManager.schedule(action, FiniteDuration(delay, timeUnit))
  }

  override def scheduleAtFixedRate[R](action: ICoreAction[R], firstRun: Date, period: Long, timeUnit: TimeUnit): Unit = {
    require(action != null, "Action should not be null")
    require(action.getContext != null, "Action context should not be null")
    require(firstRun != null, "First run date should not be null")
    // A period of zero or less is rejected, while an initial delay of zero is accepted.
    require(period >= 1, "Period should be larger than zero")
    require(timeUnit != null, "Time unit should not be null")
    // The period is converted to milliseconds so that it matches the unit of the returned initial
    // delay. That delay is then wrapped as milliseconds, while the period keeps the caller's unit.
    val initialDelay = ActionManager.getInitialDelayMillis(firstRun.toInstant, TimeUnit.MILLISECONDS.convert(period, timeUnit), Instant.now)
    actionManager.scheduleAtFixedRate(action, FiniteDuration(initialDelay, TimeUnit.MILLISECONDS), FiniteDuration(period, timeUnit))
  }

  override def scheduleAtFixedRate[R](action: ICoreAction[R], initialDelay: Long, period: Long, timeUnit: TimeUnit): Unit = {
    require(action != null, "Action should not be null")
    require(action.getContext != null, "Action context should not be null")
    require(initialDelay >= 0, "Initial delay should be larger than or equal to zero")
    require(period >= 1, "Period should be larger than zero")
    require(timeUnit != null, "Time unit should not be null")
    actionManager.scheduleAtFixedRate(action, FiniteDuration(initialDelay, timeUnit), FiniteDuration(period, timeUnit))
  }

  /**
    * Schedules a user action at a fixed rate
    *
    * @param actionName  The qualified name of the action
    * @param firstRun    The date of the first run
    * @param period      The period between two actions runs, in the given time unit.
    *                    The period is measured from start of an action run to start of the next.
    *                    If an action run takes too long to finish, actions runs could stack up
    * @param timeUnit    The time unit for the period parameter
    * @param name        The name of the scheduled action
    * @param description The description of the scheduled action
    */
  override def scheduleAtFixedRate(actionName: String, firstRun: Date, period: Long, timeUnit: TimeUnit, name: String, description: String): Unit = {
    require(actionName != null, "Action name should not be null")
    require(firstRun != null, "First run should not be null")
    require(period >= 1, "Period should be larger than zero")
    require(timeUnit != null, "Time unit should not be null")
    // Unlike the ICoreAction overload, the first-run date goes to actionManager unchanged instead
    // of being turned into a delay here. No context check is needed because the action is created
    // in this method.
    actionManager.scheduleAtFixedRate(new UserScheduledAction(cm, cm.runtime.getLogManager, name, description, actionName), firstRun, FiniteDuration(period, timeUnit))
  }

  /**
   * Unlike the fixed-rate overloads, no require checks run on this path, so a null action or
   * negative delay reaches actionManager unchanged.
   */
  override def scheduleWithFixedDelay[R](action: ICoreAction[R], initialDelay: Long, delay: Long, timeUnit: TimeUnit): Unit = {
    scheduleWithFixedDelay(action, FiniteDuration(initialDelay, timeUnit), FiniteDuration(delay, timeUnit))
  }

  def scheduleWithFixedDelay[R](action: ICoreAction[R], initialDelay: FiniteDuration, delay: FiniteDuration): Unit = {
    actionManager.scheduleWithFixedDelay(action, initialDelay, delay)
  }
}
