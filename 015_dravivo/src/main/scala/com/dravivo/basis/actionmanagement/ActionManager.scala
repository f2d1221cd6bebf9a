/*
 * Runs core actions in four ways: on the calling thread, on a worker pool, inside a transaction,
 * or on the scheduled pool that the base class provides. The worker pool is built only when the
 * configuration-initialized event reaches handleEvent, and the lazy execution context wraps it on
 * the first executeAsync, so that event must arrive before any asynchronous call. When events are
 * requested, registered listeners are found and the action is wrapped in an event-extended action
 * before it is called. The companion object works out the first delay that keeps a fixed-rate
 * schedule on the time grid set by its first run.
 */
package com.dravivo.basis.actionmanagement

import java.time.Instant
import com.dravivo.basis.action.Context
import java.util
import java.util.Date
import java.util.concurrent.{ArrayBlockingQueue, RunnableScheduledFuture, ThreadPoolExecutor, TimeUnit}

import scala.annotation.varargs
import scala.concurrent.duration.FiniteDuration
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.actionmanagement.internal.InternalCoreAction
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventHandler}
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.basis.actionmanagement.ActionManager.getInitialDelayMillis
import com.dravivo.core.CoreRuntimeException
import com.dravivo.model.scheduledevents.ModelScheduledEvent
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.{ICoreAction, UserAction}
import com.dravivo.core.actionmanagement.{ActionListener, EventActionInfo}
import com.dravivo.util.NamedThreads
import com.dravivo.util.ContextUtil.RichContext

import scala.concurrent.{ExecutionContext, Future}
import scala.compat.java8.FutureConverters
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}
import com.dravivo.util.classloading.Runner.withContextClassLoader

@Component(service = Array(classOf[ActionManager]),
           property = Array("event.topics:String=com/dravivo/events/configuration/initialized"))
class ActionManager @Activate()(@Reference actionRegistry: IActionRegistry,
                  @Reference config: ActionManagerConfiguration,
                  @Reference logManager: com.dravivo.logging.ILogManager)
    extends ActionManagerBase(config, logManager)
    with ExecutionTracker
    with EventHandler {
  /**
   * Evaluated once, on the first asynchronous call, so it captures whatever pool holds at that
   * moment; a pool built by a later handleEvent is not picked up here.
   */
  private lazy val coreActionExecutionContext: ExecutionContext = {
    FutureConverters.fromExecutorService(pool)
  }

  override val logger = logManager.getLogNode("ActionManager")

  /**
   * Null until handleEvent runs.
   */
  protected var pool: ThreadPoolExecutor = _

  /**
   * Each event on the subscribed topic builds a new executor with 10 core threads. With a bounded
   * ArrayBlockingQueue, ThreadPoolExecutor only starts threads beyond the core once the queue is
   * full. When both the queue and the maximum pool size are used up, the default policy rejects
   * the task with RejectedExecutionException.
   */
  override def handleEvent(event: Event): Unit = {
    pool = new ThreadPoolExecutor(10,
                                  config.asyncActionMaxPoolSize,
                                  60L,
                                  TimeUnit.SECONDS,
                                  new ArrayBlockingQueue[Runnable](config.asyncActionMaxQueueSize),
                                  new NamedThreads.Factory("ActionManager", false))
  }

  /**
    * Executes an action asynchronous.
    *
    * Returns a `Future` representing the asynchronous computation.
    */
  @varargs
  def executeAsync[R](action: ICoreAction[R],
                      withEvents: Boolean,
                      params: AnyRef*): Future[R] = {
    require(action != null, "Action should not be null")
    // The action's context is replaced by an async clone, so the worker thread uses its own
    // context object rather than the caller's. The casts require the action to be an
    // InternalCoreAction and its context a Context, otherwise they throw ClassCastException.
    Option(action.getContext).foreach {

      originalContext: IContext =>
        action
          .asInstanceOf[InternalCoreAction[R]]
          .setContext(originalContext.asInstanceOf[Context].createAsyncActionClone())
    }

    // When withEvents is false the list is empty, so no lookup happens and the plain action runs
    // unwrapped.
    val listeners: util.List[ActionListener[ICoreAction[R]]] =
      if (withEvents) findActionListeners(action) else List.empty[ActionListener[ICoreAction[R]]].asJava

    val extendedAction: ICoreAction[R] =
      if (listeners.isEmpty) action
      else new AsyncEventExtendedAction(this, action, listeners, params: _*)

    // Anything call() throws becomes a failed Future instead of reaching the caller.
    Future {
      extendedAction.call()
    }(coreActionExecutionContext)
  }

  /**
    * Executes an action, waiting for it to complete.
    *
    * Returns the return value of the action.
    */
  def executeSync[R](action: ICoreAction[R],
                                          withEvents: Boolean,
                                          params: AnyRef*): R = {
    require(action != null, "Action must not be null")

    // Unlike executeAsync, the action keeps the caller's context and runs on the calling thread.
    val listeners: util.List[ActionListener[ICoreAction[R]]] =
      if (withEvents) findActionListeners(action) else util.Collections.emptyList()

    // The action's own class loader is set as the context class loader for the call.
    // MicroflowException passes through unchanged and other Exceptions are wrapped in
    // CoreRuntimeException. Throwables that are not Exceptions are not caught here.
    try {
      withContextClassLoader[R](action.getClass.getClassLoader, () => {
          val extendedAction: ICoreAction[R] =
            if (listeners.isEmpty) action
            else new SyncEventExtendedAction[ICoreAction[R], R](this, action, listeners, params.toArray)
          extendedAction.call()
      })
    } catch {
      case me: MicroflowException =>
        throw me
      case e: Exception =>
        throw new CoreRuntimeException(e)
    }
  }

  def executeInTransactionSync[R](action: ICoreAction[R],
                                  withEvents: Boolean,
                                  params: AnyRef*): R = {
    // An open transaction is reused; otherwise withTransaction opens one. Because Try sits inside
    // the block, a failure comes back from the block as a value instead of being thrown through
    // withTransaction.
    val result = if (action.getContext.isInTransaction) {
      Try { executeSync(action, withEvents, params: _*) }
    } else {
      action.getContext.withTransaction {
        Try { executeSync(action, withEvents, params: _*) }
      }
    }
    // A CoreRuntimeException is rethrown as it is and any other non-fatal failure is wrapped.
    // Fatal errors are not caught by Try and propagate directly.
    result match {
      case Failure(exception) =>
        exception match {
          case ce: CoreRuntimeException =>
            throw ce
          case other =>
            throw new CoreRuntimeException(other)
        }
      case Success(value) => value
    }
  }

  /**
   * Three builders are tried in order and the first defined Option wins: a function-backed action
   * that always returns TRUE, then a microflow action, then a user action that gets the event
   * object as its only argument, or no arguments when it is None. If none is defined, a
   * DravivoRuntimeException is thrown.
   */
  private[actionmanagement] def createEventAction(context: IContext,
                                                  eventActionInfo: EventActionInfo[_],
                                                  eventObject: Option[IDravivoObject]): UserAction[AnyRef]  = {
    Option
      .when(eventActionInfo.representsFunction()) {
        new UserAction[AnyRef](context) {
          override def executeAction(): AnyRef = {
            eventActionInfo.function().accept(eventObject.orNull)
            java.lang.Boolean.TRUE
          }
        }
      }
      .orElse {
        // The event object is bound to the first key of the microflow's parameter map. If the
        // microflow has no parameters, the map is empty and eventObject.get is never evaluated. If
        // it has one and eventObject is None, get throws NoSuchElementException.
        actionRegistry.createMicroflowAction(
          context,
          eventActionInfo.actionName,
          actionRegistry.microflowParameters(eventActionInfo.actionName)
            .keys
            .headOption
            .map(_ -> DravivoValue(eventObject.get))
            .toMap
        )
      }
      .orElse {
        actionRegistry.createUserAction(context, eventActionInfo.actionName, eventObject.toArray[AnyRef])
      }
      .getOrElse {
        throw new DravivoRuntimeException(
          s"Cannot create event action for name '${eventActionInfo.actionName}'")
      }
  }

  /**
    * Schedules an action to be executed at a given moment.
    *
    * @param scheduledAction The action to execute.
    * @param date            the time at which the action will be executed. Should not be before the current time.
    *
    *                        Returns the RunnableScheduledFuture representing the scheduled computation.
    */
  override def schedule(scheduledAction: UserScheduledAction,
                        date: Date): RunnableScheduledFuture[_] = {
    // The delay is measured from the current clock. Example: a date 500 ms ahead gives delay 500,
    // while a date 1 ms in the past fails the require with IllegalArgumentException.
    val delay = date.getTime - System.currentTimeMillis()
    require(delay >= 0, "Actions cannot be executed before the current moment")
    scheduledPool
      .schedule(scheduledAction, delay, TimeUnit.MILLISECONDS)
      .asInstanceOf[RunnableScheduledFuture[_]]
  }

  /**
    * Schedules a system action to be executed after the delay
    *
    * Returns the RunnableScheduledFuture representing the scheduled computation
    */
  def schedule(action: ICoreAction[_],
               delay: FiniteDuration): RunnableScheduledFuture[_] = {
    require(action != null, "Action should not be null")
    // Zero passes, so the action runs as soon as a scheduler thread is free. toMillis truncates,
    // so 500 microseconds becomes 0.
    require(delay.toMillis >= 0, "Delay should be larger than zero")

    val scheduledAction: SystemScheduledAction =
      new SystemScheduledAction(this, logManager, action)
    scheduledPool
      .schedule(scheduledAction, delay.toMillis, TimeUnit.MILLISECONDS)
      .asInstanceOf[RunnableScheduledFuture[_]]
  }

  /**
    * Removes a scheduled system action before actual execution
    *
    * Returns true if successfully removed; false when already executed or not found
    */
  def removeScheduledFuture[R](scheduledFuture: RunnableScheduledFuture[R]): Boolean = {
    require(scheduledFuture != null, "Scheduled future should not be null")
    // Only a task still waiting in the queue is removed; a run that is already in progress is not
    // interrupted.
    scheduledPool.remove(scheduledFuture)
  }

  /**
    * Schedules a recurring action to be executed
    * with a given interval (period).
    *
    * @param scheduledAction the action to execute
    * @param firstRun        the time for the first execution of the action
    * @param period          the interval at which the action should execute
    */
  override def scheduleAtFixedRate(scheduledAction: UserScheduledAction,
                                   firstRun: Date,
                                   period: FiniteDuration): Unit = {
    // A firstRun in the past is moved forward to the next point on its period grid. A period under
    // 1 ms becomes 0, which makes the modulo in getInitialDelayMillis throw ArithmeticException
    // for a past firstRun. The executor itself rejects any non-positive period.
    val initialDelay = getInitialDelayMillis(firstRun.toInstant,
                                             period.toMillis,
                                             () => Instant.now)
    scheduledPool.scheduleAtFixedRate(scheduledAction,
                                      initialDelay,
                                      period.toMillis,
                                      TimeUnit.MILLISECONDS)
  }

  /**
    * Schedules a recurring system action to be executed
    * with a given period.
    */
  def scheduleAtFixedRate(action: ICoreAction[_],
                          initialDelay: FiniteDuration,
                          period: FiniteDuration): Unit = {
    require(action != null, "Action should not be null")
    require(initialDelay.toMillis >= 0,
            "Initial delay should be larger than or equal to zero")
    // The executor requires a positive period, and toMillis truncates, so anything under 1 ms is
    // refused here.
    require(period.toMillis >= 1, "Period should be larger than zero")

    val scheduledAction: SystemScheduledAction =
      new SystemScheduledAction(this, logManager, action)
    scheduledPool.scheduleAtFixedRate(scheduledAction,
                                      initialDelay.toMillis,
                                      period.toMillis,
                                      TimeUnit.MILLISECONDS)
  }

  /**
    * Schedules a recurring action to be executed
    * with a given delay.
    */
  def scheduleWithFixedDelay(action: ICoreAction[_],
                             initialDelay: FiniteDuration,
                             delay: FiniteDuration): Unit = {
    require(action != null, "Action should not be null")
    require(initialDelay.toMillis >= 0,
            "Initial delay should be larger than or equal to zero")
    require(delay.toMillis >= 1, s"Delay should be larger than zero, is $delay.")

    val scheduledAction: SystemScheduledAction =
      new SystemScheduledAction(this, logManager, action)
    // Unlike fixed rate, the delay runs from the end of one execution to the start of the next, so
    // slow runs push later runs back.
    scheduledPool.scheduleWithFixedDelay(scheduledAction,
                                         initialDelay.toMillis,
                                         delay.toMillis,
                                         TimeUnit.MILLISECONDS)
  }

  // schedule all model defined scheduled events for given component
  def scheduleModelDefinedEvents(component: LocalComponent,
                                 scheduledEvents: Map[String, ModelScheduledEvent]): Unit = {
    // Each entry is handed to scheduleEvent separately, with the map key as the event's name.
    scheduledEvents.foreach {
      case (name, event) =>
        scheduleEvent(name, event, component)
    }
  }

}

object ActionManager {
  /**
   * Example: firstRun 1000, interval 300, now 1700 gives elapsed 700 % 300 = 100 and a delay of
   * 200, so the next run is at 1900 = 1000 + 3×300. With now at 1900 elapsed is 0 and the delay is
   * 0. With firstRun at 2000 and now at 1700 the delay is 300.
   */
  def getInitialDelayMillis(firstRun: Instant,
                            intervalMillis: Long,
                            getCurrentTime: () => Instant): Long = {
    val firstRunMillis = firstRun.toEpochMilli
    // The clock is passed in as a function and read once, so both branches work from the same
    // instant.
    val now = getCurrentTime().toEpochMilli
    if (firstRunMillis >= now) {
      // first run will be in the future
      firstRunMillis - now
    } else {
      // first run is in the past
      val elapsed = (now - firstRunMillis) % intervalMillis
      if (elapsed == 0) {
        // a run is due exactly now
        0
      } else {
        // schedule for the next interval
        intervalMillis - elapsed
      }
    }
  }
}
