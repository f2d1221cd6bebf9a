/*
 * Keeps a persistent queue of task entities, all selected by this queue's id, and moves each task
 * from being added, to being claimed by a handler, to being recorded as a processed task. add
 * commits a task while the queue is not stopping and then notifies the registered listener.
 * acquire locks and claims due idle tasks in one transaction. remove later copies each task to the
 * processed-task log and then deletes, retries or reschedules it. The only shared mutable state is
 * the volatile stopping flag, which shutdown sets, and the optional transaction listener. Startup
 * validation, decommissioning and the release of tasks left by a lost node reuse the same query
 * and copy helpers.
 */
package com.dravivo.modules.queue

import java.time.Duration
import java.util.Date

import cats.implicits._
import com.dravivo.basis.action.{Context, TransactionListener}
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.basis.connectionbus.requests.types.GetRequest.LockForUpdate
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.exception.UpdateConflictException
import com.dravivo.logging.{ILogManager, LogLevel}
import com.dravivo.model.scheduledevents.ModelOverlapStrategy
import com.dravivo.modules.queue.TaskQueue.{Empty, Failed, Result, Retry}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import org.apache.commons.lang3.exception.ExceptionUtils
import scala.util.{Failure, Success, Try}
import com.dravivo.implicits._
import com.dravivo.util.ContextUtil.RichContext
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * When optimisticLockingEnabled is set, markPending bumps the entity's lock version after storing
 * a claim. threshold is the log level below which messages are suppressed on the thread during
 * acquire. taskFromEntity turns a stored entity into a Task, and every conversion in this class
 * goes through it.
 */
class TaskQueue(val identity: QueueIdentity,
                val configuration: QueueConfiguration,
                core: InternalCore,
                connectionBus: ConnectionBus,
                schemeManager: SchemeManager,
                val scheduledEvents: ScheduledEvents,
                logManager: ILogManager,
                optimisticLockingEnabled: Boolean = false,
                threshold: LogLevel = LogLevel.INFO,
                // Tasks are instantiated via a factory method, in order to support testing scenarios
                taskFromEntity: (IDravivoObject, IContext, ICore) => Try[Task] =
                  (entity, context, core) => Task.fromEntity(entity)(context, core)) {
  import TaskQueue._

  private val logger = core.getLogger("TaskQueue")
  /**
   * Volatile so that a shutdown from one thread is seen by add on other threads; nothing in this
   * class sets it back to false.
   */
  @volatile private var stopping = false
  private var transactionListener: Option[TransactionListener] = None

  /**
   * Validation runs only when requested, inside a transaction on a fresh system context; any
   * failure is logged as critical and wrapped in a DravivoRuntimeException.
   */
  def initialize(validateExistingTasks: Boolean): Try[Unit] = {
    logger.info(s"Initializing $this.")
    if (validateExistingTasks) {
      val context = core.createSystemContext()
      context.withTransaction(validateTasks()(context))
        .recoverWith {
          case e =>
            logger.critical(
              "An error occurred while validating existing tasks.",
              e)
            Failure(new DravivoRuntimeException(
              "An error occurred while validating existing tasks.",
              e))
        }
    } else {
      Success(())
    }
  }

  def setListener(listener: TaskQueue.Listener): Unit = {
    // Replaces any earlier listener, so at most one is notified per added task.
    this.transactionListener = Some(new TransactionListener {
      // Execute the call in a Try, in order to ignore exceptions
      override def afterTransactionCommit(): Unit = Try(listener.taskAdded())
    })
  }

  /**
   * Rejects tasks once shutdown was called. Otherwise it stamps the task with this queue's
   * identity and commits it, and any exception from these steps comes back as a wrapped Failure.
   */
  def add(task: Task)(implicit sudoContext: IContext): Try[Unit] = {
    logger.trace(s"Adding $task to $this.")
    if (stopping) {
      logger.trace(s"The $this is not accepting new tasks at this moment.")
      Failure(new DravivoRuntimeException(
        s"The $this is not accepting new tasks at this moment."))
    } else {
      Try {
        task.setQueue(identity)
        core.commit(sudoContext, task.entity)
        transactionListener.foreach { listener =>
          // Notify after commit of the running transaction, or right away when there is none
          if (sudoContext.isInTransaction) {
            // The cast assumes a context in a transaction is a Context; if it is not, the
            // ClassCastException is caught by the surrounding Try and reported as a failed add.
            sudoContext.asInstanceOf[Context].registerTransactionListener(listener)
          } else {
            listener.afterTransactionCommit()
          }
        }
      }.recoverWith {
        case e =>
          logger.error(s"Exception occurred while adding $task to $this.", e)
          Failure(new DravivoRuntimeException(
            s"Exception occurred while adding $task to $this.",
            e))
      }
    }
  }

  // Acquire any idle task in the queue for processing
  def acquire(handlerId: Task.HandlerId, maximum: Int): Result = logManager.suppressLogMessagesInThreadBelow(threshold, () => {
    // Uses its own system context and transaction. It selects up to maximum tasks that are Idle,
    // have no ThreadId and are due (StartAt in the past or empty), oldest Sequence first.
    val context = core.createSystemContext()

    context.startTransaction()
    try {
      val request = connectionBus.createXPathTextGetRequest()
      // The current time is a query token resolved when the query runs, and a task with no StartAt
      // is eligible right away.
      val startConstraint = s"(${Task.Attr.StartAt}<='[%CurrentDateTime%]' or ${Task.Attr.StartAt}=empty)"
      request.setQuery(createXPath(
        s"${Task.Attr.Status}='${Status.Idle}'",
        s"${Task.Attr.ThreadId}=empty",
        startConstraint))

      val schema = connectionBus.createRetrievalSchema()
      schema.setAmount(maximum)
      schema.addSortExpression(Task.Attr.Sequence, SortDirection.ASC)
      request.setRetrievalSchema(schema)

      // The rows are fetched with an update lock; a competing claim shows up as an
      // UpdateConflictException, which is mapped to Retry below.
      request.setLockType(new LockForUpdate(true))

      val parameterMap = request.createParameterMap()
      parameterMap.put(QueueIdParameter, identity.id)
      request.setParameters(parameterMap)

      // The claims written by claimTasks only become durable when endTransaction runs after it,
      // before the tasks are handed out.
      val result = claimTasks(request, handlerId)(context)
      context.endTransaction()
      result
    } catch {
      // A conflict rolls back every claim of this poll and yields Retry so the caller can poll
      // again; fatal errors are not caught here and skip the rollback.
      case _: UpdateConflictException =>
        // Do not log exception
        context.rollbackTransaction()
        Retry
      case NonFatal(e) =>
        context.rollbackTransaction()
        Failed(e.getMessage, Some(e))
    }
  })

  // Remove a task from the queue after it has been processed
  def remove(task: Task, result: Try[Unit]): Unit = {
    logger.trace(s"Removing task from $this: $task.")
    // Each outcome is handled in its own system-context transaction, and errors are only logged,
    // never thrown to the caller.
    implicit val context: IContext = core.createSystemContext()
    result match {
      case Success(_) =>
        val done = context.withTransaction {
          rescheduleIfRepeating(task)
          moveToProcessedTasks(task.entity, error = None, retry = false)
        }
        done.failed.foreach { e =>
          logger.critical(
            s"Cannot move completed task $task from $this to processed tasks log.",
            e)
          logger.debug(
            s"Cannot move completed task with id ${task.entity.getId} to processed tasks log.")
        }

      case Failure(throwable) =>
        // The retry decision comes first: a repeating event is rescheduled only when no retry
        // remains, so a retried run does not also spawn the next occurrence.
        val done = context.withTransaction {
          // When a retry is needed, the retry interval and the next retry strategy are returned
          val retry = retryNeeded(task)
          if (retry.isEmpty) {
            rescheduleIfRepeating(task)
          }
          val copied = copyToProcessedTasks(task.entity,
                                            error = Some(throwable),
                                            retry = retry.isDefined)
          // Update or delete the task itself
          retryTask(task, retry)
          // The copy's Try is the block's result, while an exception from retryTask escapes the
          // block directly.
          copied
        }
        done.failed.foreach { e =>
          logger.critical(s"Cannot move failed $task from $this to " +
                            s"processed tasks log. It's now ${task.entity
                              .getValue(context, Task.Attr.Status)}.",
                          e)
          logger.debug(
            s"Cannot move failed task with id ${task.entity.getId} to processed tasks log.")
        }
    }
  }

  /**
   * Only add checks this flag; acquire and remove keep working for tasks already queued.
   */
  def shutdown(): Unit = {
    logger.info(s"Shutting down $this.")
    stopping = true
  }

  /**
   * Every task of this queue is recorded as Incompatible with the removal message and then
   * deleted, in one transaction.
   */
  def decommission(): Try[Unit] = {
    logger.info(s"Decommissioning $this.")
    implicit val sudoContext: IContext = core.createSystemContext()
    sudoContext.withTransaction {
      Try {
        val message = s"The $this was removed."

        val tasks = retrieveTasks()
        val processedTasks = tasks.map(task =>
          ProcessedTask.createEntity(core, task, Some(Status.Incompatible -> message)))
        core.commit(sudoContext, processedTasks.asJava)
        core.delete(sudoContext, tasks.asJava)
      }
    }
  }

  // Clean up orphaned tasks for the queue, e.g. when a XAS node has been removed while tasks were running on that node
  def releaseTasksOwnedBy(context: IContext, xasId: String): Unit = {
    implicit val ctx: IContext = context
    // Runs in the caller's context without opening a transaction of its own and selects this
    // queue's tasks whose XASId equals xasId.
    val pendingTasks: Seq[IDravivoObject] = retrieveTasks(s"${Task.Attr.XASId}='$xasId'")

    // Only Running tasks are reset; tasks in any other status are logged as errors and left
    // untouched.
    val (runningTasks, otherTasks) = pendingTasks.partition(
      _.getValue(context, Task.Attr.Status) == Status.Running.name)

    otherTasks.foreach { entity =>
      logger.error(
        s"Task with id ${entity.getId} on $this is associated with XAS node $xasId, " +
          s"but the status is '${entity.getValue(context, Task.Attr.Status)}' instead of ${Status.Running}.")
    }

    // A convertible task has its handler reset and its retry count raised and is logged as
    // Aborted; a task that cannot be converted is logged as Failed, and its entity is committed
    // unchanged.
    val abortedProcessedTasks = runningTasks.map { entity =>
      val message =
        s"Task with id ${entity.getId} has been aborted because XAS node $xasId became unavailable."
      val status =
        taskFromEntity(entity, context, core) match {
          case Success(task) =>
            task.resetHandler()
            task.incrementRetryCount()
            Some(Status.Aborted -> message)

          case Failure(e) =>
            logger.error(
              s"Task with id ${entity.getId} on $this is associated with XAS node $xasId, but it could not be reset.",
              e)
            Some(Status.Failed -> s"$message It could not be reset and will therefore not be rescheduled or run again.")
        }
      ProcessedTask.createEntity(core, entity, status)
    }

    // The running entities are committed first, so the reset handler and retry count are
    // persisted, and then the processed-task records are committed.
    core.commit(context, runningTasks.asJava)
    core.commit(context, abortedProcessedTasks.asJava)
  }

  /**
   * A task is invalid when conversion fails, in which case the stack trace is the error, or when
   * task.validate returns a message. Invalid tasks are copied as Incompatible and then deleted.
   */
  private def validateTasks()(implicit sudoContext: IContext): Try[Unit] = Try {
    logger.debug(s"Validating tasks for $this.")

    val taskEntities = retrieveTasks()

    def validateTask(entity: IDravivoObject): Option[String] = {
      taskFromEntity(entity, sudoContext, core)
        .fold(
          e => ExceptionUtils.getStackTrace(e).some,
          task => {
            task.validate(core)
          }
        )
    }

    val invalidTaskEntities =
      taskEntities.flatMap(entity => validateTask(entity).map(errorMessage => (entity, errorMessage)))

    if (invalidTaskEntities.nonEmpty) {
      logger.critical(
        s"${invalidTaskEntities.size} tasks cannot be executed anymore due to model changes. " +
          s"These tasks are moved to processed tasks with status ${Status.Incompatible}.")
      val processedTasks: Seq[IDravivoObject] = invalidTaskEntities.map {
        case (entity: IDravivoObject, error: String) =>
          ProcessedTask.createEntity(core, entity, Some(Status.Incompatible -> error))
      }

      core.commit(sudoContext, processedTasks.asJava)
      core.delete(sudoContext, invalidTaskEntities.map(_._1).asJava)
    }
  }

  // Process updates that should be done before the fetched tasks are executed
  @throws[UpdateConflictException]
  private def claimTasks(request: GetRequest, handlerId: Task.HandlerId)(
      implicit sudoContext: IContext): Result = {
    connectionBus.doRequest(sudoContext, request) match {
      case Some(data: DataTable) =>
        // More rows than the requested amount is treated as a failure rather than trimmed; for
        // example, maximum 5 and 6 rows gives Failed("Received too many rows: 6.").
        if (data.getRowCount > request.getRetrievalSchema.getAmount) {
          Failed(s"Received too many rows: ${data.getRowCount}.")
        } else if (data.getRowCount > 0) {
          val tasks: Iterable[Task] = data.getRows.asScala.flatMap(row => {
            // Create entities from data table
            val entity = schemeManager.getInstance(sudoContext, row)
            entity.setInitialState()

            taskFromEntity(entity, sudoContext, core) match {
              case Success(task) => markPending(task, handlerId)
              case Failure(e) => markFailed(entity, e)
            }
            // `markPending` or `markFailed` may both return None; that's why we use `flatMap`
          })
          // Entities that failed conversion are dropped by the flatMap, so a batch in which every
          // conversion failed yields Empty even though rows were fetched.
          if (tasks.isEmpty) Empty else Pending(tasks.toSeq)
        } else {
          Empty
        }

      case None =>
        Failed("Query was not executed; do you have sufficient rights?")
    }
  }

  /**
   * The claim is written with an UPDATE store request whose result is ignored; a concurrent change
   * surfaces as UpdateConflictException. The result is always Some: the task wrapped by its
   * scheduled event when a name exists and wrapTask returns Some, and otherwise the plain task.
   */
  @throws[UpdateConflictException]
  private def markPending(task: Task, handlerId: Task.HandlerId)(
      implicit sudoContext: IContext): Option[Task] = {
    // Claim that we will process this task.
    task.setHandler(handlerId)
    // Note that store will fail if something else updated the task in the mean time.
    val storeRequest = connectionBus.createStoreRequest(StoreType.UPDATE)
    storeRequest.addObject(task.entity)
    connectionBus.doRequest(sudoContext, storeRequest)

    if (optimisticLockingEnabled) {
      task.entity.incrementOptimisticLockVersion()
    }

    // Check early whether scheduled event still exists
    task
      .getScheduledEventName(sudoContext)
      .flatMap(name => scheduledEvents.wrapTask(task, name))
      .orElse(Some(task))
  }

  /**
   * The corrupt entity is moved to the processed tasks with a wrapped error, and a failed move is
   * only logged. It always returns None, so claimTasks drops the row.
   */
  private def markFailed(entity: IDravivoObject, exception: Throwable)(
      implicit sudoContext: IContext): Option[Task] = {
    val processedTaskException = new DravivoRuntimeException(
      s"Cannot execute microflow, because task entity cannot be converted to microflow call.",
      exception
    )
    sudoContext.withTransaction {
      moveToProcessedTasks(entity, error = Some(processedTaskException), retry = false)
    }.failed.foreach { e =>
      logger.critical(s"Cannot move corrupt task in $this to processed tasks log.",
                      e)
      logger.debug(
        s"Cannot move corrupt task with id ${entity.getId} to processed tasks log.")
    }
    logger.error(
      s"Failed to retrieve next task from $this: Task entity cannot be converted to microflow call.",
      exception)
    None
  }

  /**
   * The task entity is deleted only if the copy succeeded, so a failed copy leaves the task in
   * place.
   */
  private def moveToProcessedTasks(
      taskEntity: IDravivoObject,
      error: Option[Throwable],
      retry: Boolean,
  )(implicit sudoContext: IContext): Try[Unit] = {
    copyToProcessedTasks(taskEntity, error, retry)
      .flatMap(_ => Try(core.delete(sudoContext, taskEntity)))
      .map(_ => ())
  }

  /**
   * Without an error no status override is passed. With an error the status is Retrying when a
   * retry follows and Failed otherwise, paired with the full stack trace.
   */
  private def copyToProcessedTasks(
      taskEntity: IDravivoObject,
      error: Option[Throwable],
      retry: Boolean,
  )(implicit sudoContext: IContext): Try[Unit] = {
    Try {
      val errorStatus =
        error.map(e =>
          (if (retry) Status.Retrying else Status.Failed, ExceptionUtils.getStackTrace(e)))
      val processedTaskEntity: IDravivoObject =
        ProcessedTask.createEntity(core, taskEntity, errorStatus)
      core.commit(sudoContext, processedTaskEntity)
    }
  }

  /**
   * Applies only when the task has a start time and its scheduled event has a schedule. With
   * SKIPNEXT the next time is computed from now, which skips occurrences that passed during the
   * run; otherwise it is computed from the previous start.
   */
  private def rescheduleIfRepeating(task: Task)(implicit context: IContext): Unit = {
    val nextEvent = task
      .getStartTime(context)
      .flatMap(startTime =>
        scheduledEvents.lookup(task).collect {
          case event if event.schedule.isDefined =>
            // With the SKIPNEXT strategy the next time is determined from now instead of the start time
            val after = event.onOverlap match {
              case ModelOverlapStrategy.SKIPNEXT => new Date()
              case _ => startTime
            }
            val startAt = scheduledEvents.determineNextTime(event, after)
            (event, startAt)
      })

    nextEvent.foreach {
      case (event, startAt) =>
        val nextTask = task.duplicate(core)
        nextTask.setStartTime(startAt)
        // The duplicate goes through add, so rescheduling fails once shutdown was called, and that
        // failure is only logged as critical.
        add(nextTask).failed.foreach { e =>
          logger.critical(
            s"Cannot reschedule scheduled event ${event.qualifiedName} on $this.",
            e)
        }
    }
  }

  /**
   * Gives the current interval and the following strategy when the task's retry strategy still has
   * a next step, and None when there is no strategy or it is used up.
   */
  private def retryNeeded(task: Task)(
    implicit context: IContext
  ): Option[(Duration, RetryStrategy)] = {
    task
      .getRetry(context)
      .flatMap(
        strategy => strategy.nextRetry.map(nextRetry => (strategy.interval, nextRetry)))
  }

  /**
   * For example, a 30-second interval sets the start time to now plus 30000 ms and stores the next
   * strategy and a reset handler; None deletes the task.
   */
  private def retryTask(
    task: Task,
    retry: Option[(Duration, RetryStrategy)]
  )(implicit context: IContext): Unit = {
    retry match {
      case Some((interval, nextRetry)) =>
        logger.trace(s"Rescheduling $task on $this after $interval.")
        task.incrementRetryCount()
        task.setStartTime(new Date(System.currentTimeMillis() + interval.toMillis))
        task.setRetry(nextRetry)
        task.resetHandler()
        core.commit(context, task.entity)

      case None =>
        core.delete(context, task.entity)
    }
  }

  /**
   * Every constraint is joined with "and" after this queue's id filter, and the results are copied
   * into a Vector.
   */
  private def retrieveTasks(constraints: String*)(
    implicit sudoContext: IContext): Seq[IDravivoObject] = {
    core
      .createXPathQuery(createXPath(constraints: _*))
      .setVariable(QueueIdParameter, identity.id)
      .execute(sudoContext)
      .asScala.toVector
  }

  override def toString(): String = s"task queue '${identity.name}'"
}

object TaskQueue {
  /**
   * Bound to this queue's id in every query built by createXPath.
   */
  private val QueueIdParameter = "queueId"

  trait Listener {
    def taskAdded(): Unit
  }

  /**
   * Pending carries the claimed tasks, Retry signals a lock conflict, Empty means nothing was
   * claimable, and Failed gives a reason with an optional cause.
   */
  sealed trait Result
  final case class Pending(task: Seq[Task]) extends Result
  case object Retry extends Result
  case object Empty extends Result
  final case class Failed(reason: String, throwable: Option[Throwable] = None) extends Result

  class TaskQueueNotAvailable(message: String, cause: Throwable) extends DravivoRuntimeException(message, cause)

  /**
   * Reports distinct id and name pairs from existing task rows, so a queue with no remaining tasks
   * is not listed; any error is returned as a Failure.
   */
  def existingQueues(core: InternalCore): Try[Set[QueueIdentity]] = {
    Try {
      val request = core.createOQLTextGetRequest
      request.setQuery(
        s"SELECT DISTINCT ${Task.Entity}.${Task.Attr.QueueId}, ${Task.Entity}.${Task.Attr.QueueName} FROM ${Task.Entity}")

      core
        .retrieveOQLDataTable(core.createSystemContext, request)
        .getRows.asScala
        .map(row => QueueIdentity(row(0).toString, row(1).toString))
        .toSet
    }
  }

  /**
   * The doubled dollar sign yields a literal $queueId parameter reference; for example,
   * constraints a and b give //Entity[QueueId=$queueId and a and b] with the task entity and
   * attribute names filled in.
   */
  private def createXPath(constraints: String*): String =
    (s"${Task.Attr.QueueId}=$$$QueueIdParameter" +: constraints)
      .mkString(s"//${Task.Entity}[", " and ", "]")

}
