/*
 * Builds a call to a named microflow and runs it either synchronously through the action manager
 * or as a task on a named queue. Each configuration method returns a modified copy, so a builder
 * can be reused or chained without changing earlier instances. Synchronous execution rejects any
 * retry setting. Background execution first resolves the queue, then builds the task under a sudo
 * context, attaches any retry strategy, and waits on the queue's add.
 */
package com.dravivo.basis.actionmanagement

import java.time.Duration
import java.util.Date

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.DravivoValue
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.modules.queue._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success}

case class MicroflowCallBuilderImpl(core: InternalCore,
                                    actionManager: ActionManager,
                                    microflowEngine: MicroflowEngineModule,
                                    queueManager: TaskQueueManager,
                                    name: String,
                                    params: Map[String, DravivoValue] = Map.empty,
                                    executeInTransaction: Boolean = true,
                                    retry: Option[RetryStrategy] = None) extends InternalMicroflowCallBuilder {

  override def withParam(name: String, value: AnyRef): InternalMicroflowCallBuilder = {
    // Setting the same name twice keeps only the later value, because updated overwrites an
    // existing key.
    copy(params = params.updated(name, DravivoValue(value)))
  }

  override def withParamValues(params: Map[String, DravivoValue]): InternalMicroflowCallBuilder = {
    // On a key clash the incoming map wins, since the right-hand side of ++ takes precedence.
    copy(params = this.params ++ params)
  }

  override def inTransaction(executeInTransaction: Boolean): InternalMicroflowCallBuilder = {
    copy(executeInTransaction = executeInTransaction)
  }

  override def withRetry(numberOfAttempts: Int, interval: Duration): InternalMicroflowCallBuilder = {
    require(numberOfAttempts > 0, "Number of attempts must be positive")
    // The check is done in milliseconds, so 999 ms is rejected and exactly 1000 ms passes.
    require(interval.toMillis >= 1.second.toMillis, "Interval must be at least 1 second")
    copy(retry = Some(RetryStrategy.FixedInterval(numberOfAttempts, interval)))
  }

  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration, maximumInterval: Duration): InternalMicroflowCallBuilder = {
    require(numberOfAttempts > 0, "Number of attempts must be positive")
    require(initialInterval.toMillis >= 1.second.toMillis, "Initial interval must be at least 1 second")
    // Equal initial and maximum intervals are rejected, because the maximum must be strictly
    // longer.
    require(maximumInterval.toMillis > initialInterval.toMillis, "Maximum interval must be longer than initial interval")
    copy(retry = Some(RetryStrategy.ExponentialInterval(numberOfAttempts, initialInterval, maximumInterval)))
  }

  override def execute[R](context: IContext): R = {
    require(name != null, "Microflow name should not be null")
    require(context != null, "Context should not be null")
    // Retry is checked only when the call runs, so withRetry still succeeds on a builder that is
    // later run synchronously and fails here.
    require(retry.isEmpty, "Retry is only supported on executeInBackground")

    val action = microflowEngine.createMicroflow(context, name, executeInTransaction, params)
    // A null action from createMicroflow means the name is unknown, and require reports it as an
    // IllegalArgumentException.
    require(action != null, s"Cannot find microflow with name '$name'.")
    val result = actionManager.executeSync(action, withEvents = true)
    // Propagate the current identifier of the executed action back to the caller's context
    Option(action.getContext.getCurrentIdentifier).foreach(context.asInstanceOf[Context].setCurrentIdentifier)
    // R is erased, so this cast is unchecked and a wrong type surfaces only where the caller uses
    // the result.
    result.asInstanceOf[R]
  }

  override def executeInBackground(context: IContext, queueName: String): Unit = {
    // Both public overloads delegate to the private method and differ only in how the task is
    // built.
    executeInBackground(context, queueName, ctx => Task(core, name, params)(ctx))
  }

  override def executeInBackground(context: IContext, queueName: String, startAt: Date): Unit = {
    executeInBackground(context, queueName, ctx => {
      val task = Task(core, name, params)(ctx)
      // The start time is set with the same context that created the task.
      task.setStartTime(startAt)(ctx)
      task
    })
  }

  private def executeInBackground(context: IContext, queueName: String, createTask: IContext => Task): Unit = {
    val queue = queueManager.getQueue(queueName) match {
      case Success(q) => q
      // The queue is looked up before any task is built, so an unknown queue name fails without
      // creating a task.
      case Failure(t) => throw new DravivoRuntimeException(s"Cannot execute microflow $name in background: ${t.getMessage}", t)
    }

    // Tasks are created and queued with a sudo context
    val sudoContext = if (context.isSudo) context else context.createSudoClone
    val task = createTask(sudoContext)
    retry.foreach { strategy => task.setRetry(strategy)(sudoContext) }
    // Calling get on the result of add makes the caller wait for it and surfaces its failure
    // rather than dropping it.
    queue.add(task)(sudoContext).get
  }
}
