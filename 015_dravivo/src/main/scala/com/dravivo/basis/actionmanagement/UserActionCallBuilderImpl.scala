/*
 * Builds a call to a named user action and runs it either synchronously or as a queued background
 * task. Each with-method returns a modified copy, so settings build up immutably until an execute
 * method is called. Synchronous runs look the action up through the factory and run it with events
 * through the action manager, and they reject retry settings. Background runs resolve the queue by
 * name, switch to a sudo context, build a Task from the name and the non-context parameters, apply
 * any retry strategy and enqueue the task.
 */
package com.dravivo.basis.actionmanagement

import java.util.Date

import com.dravivo.basis.action.CustomActionFactory
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.{IdentifierListValue, DravivoValue}
import com.dravivo.modules.queue.{RetryStrategy, Task}
import com.dravivo.modules.queue.RetryStrategy.{ExponentialInterval, FixedInterval}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}

import scala.concurrent.duration._
import scala.util.{Failure, Success}

case class UserActionCallBuilderImpl(
    core: InternalCore,
    actionManager: ActionManager,
    actionFactory: CustomActionFactory,
    queueManager: com.dravivo.modules.queue.TaskQueueManager,
    name: String,
    params: Array[AnyRef] = Array.empty,
    retry: Option[RetryStrategy] = None)
    extends InternalUserActionCallBuilder {

  /**
   * The context goes first, ahead of the unwrapped values: values a and b give Array(context, a,
   * b).
   */
  override def withParamValues(context: IContext, params: Seq[DravivoValue]): InternalUserActionCallBuilder = copy(params = Array(context) ++ params.map(_.get))
  override def withParams(params: Object*): InternalUserActionCallBuilder                                               = copy(params = params.toArray)

  override def withRetry(numberOfAttempts: Int, interval: java.time.Duration): InternalUserActionCallBuilder = {
    require(numberOfAttempts > 0, "Number of attempts must be positive")
    // Compares whole milliseconds, so 999 ms fails and 1000 ms passes.
    require(interval.toMillis >= 1.second.toMillis, "Interval must be at least 1 second")

    copy(retry = Some(FixedInterval(numberOfAttempts, interval)))
  }

  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: java.time.Duration, maximumInterval: java.time.Duration): InternalUserActionCallBuilder = {
    require(numberOfAttempts > 0, "Number of attempts must be positive")
    require(initialInterval.toMillis >= 1.second.toMillis, "Initial interval must be at least 1 second")
    // Strictly greater, so equal initial and maximum intervals are rejected.
    require(maximumInterval.toMillis > initialInterval.toMillis, "Maximum interval must be longer than initial interval")

    copy(retry = Some(ExponentialInterval(numberOfAttempts, initialInterval, maximumInterval)))
  }

  override def execute[R](context: IContext): R = {
    require(name != null, "Action should not be null")
    require(context != null, "Context should not be null")
    require(retry.isEmpty, "Retry is only supported on executeInBackground")

    val result = actionFactory.createJavaAction(context, name, params)
    result match {
      // R is not checked at runtime, so a wrong result type only fails where the caller uses the
      // value.
      case Some(action: UserAction[R] @unchecked) =>
        actionManager.executeSync(action, withEvents = true)
      case _ => throw new DravivoRuntimeException(s"Can not find user action with name '$name'")
    }
  }
  override def executeInBackground(context: IContext, queueName: String): Unit =
    // Passes a task factory rather than a task, so the private overload can build it with the sudo
    // context.
    executeInBackground(context, queueName, Task(core, name, paramsWithoutContext)(_))

  override def executeInBackground(context: IContext, queueName: String, startAt: Date): Unit = {
    executeInBackground(context, queueName, ctx => {
      val task = Task(core, name, paramsWithoutContext)(ctx)
      task.setStartTime(startAt)(ctx)
      task
    })
  }

  private def executeInBackground(context: IContext, queueName: String, createTask: IContext => Task): Unit = {
    queueManager.getQueue(queueName) match {
      case Success(queue) =>
        // The task, its retry setting and the enqueue all use this same context.
        val sudoContext = if (context.isSudo) context else context.createSudoClone

        val task = createTask(sudoContext)
        retry.foreach(task.setRetry(_)(sudoContext))

        // get forces the result of add, so a failed add reaches the caller as an exception.
        queue.add(task)(sudoContext).get

      case Failure(t) =>
        throw new DravivoRuntimeException(s"Cannot execute user action $name in background: ${t.getMessage}", t)

    }
  }

  // Context parameters are left out; the background task runs with its own context
  private def paramsWithoutContext: Seq[Option[DravivoValue]] = {
    params
      .toSeq
      .map {
        // Mapping to None keeps each slot, so (ctx, "x") yields Seq(None,
        // Some(DravivoValue("x"))).
        case _: IContext                  => None
        case l: IdentifierListValue => Some(DravivoValue(l.value))
        case p                            => Some(DravivoValue(p))
      }
  }
}
