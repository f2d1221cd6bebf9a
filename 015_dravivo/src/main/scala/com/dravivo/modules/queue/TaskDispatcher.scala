package com.dravivo.modules.queue

import java.util.concurrent._
import java.util.concurrent.atomic.AtomicInteger

import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.modules.queue.Task.HandlerId
import com.dravivo.modules.queue.TaskQueue.{Empty, Failed, Pending, Retry}
import com.dravivo.util.NamedThreads._

import scala.annotation.tailrec
import scala.concurrent.duration._

class TaskDispatcher(
  val queue: TaskQueue,
  core: InternalCore,
  queueBasedMetrics: QueueBasedMetrics,
  maxRetryCount: Int = 10,
  backoff: FiniteDuration = 1.seconds) {

  /**
   * Lazy, so the context is created when the first task is executed.
   */
  private lazy val systemContext = core.createSystemContext()

  private val logger: ILogNode = core.getLogger("TaskQueue")

  private[queue] val stopRequestCount = new AtomicInteger(0)
  /**
   * A SynchronousQueue holds no tasks. execute either hands the task to a free thread or starts a
   * new one up to parallelism; otherwise it is rejected.
   */
  private[queue] val executor: ThreadPoolExecutor = new ThreadPoolExecutor(
    // core size
    if (queue.configuration.clusterWide) 0 else queue.configuration.parallelism,
    // max size
    queue.configuration.parallelism,
    // keep alive time
    0, TimeUnit.MILLISECONDS,
    // work queue
    new SynchronousQueue[Runnable](),
    // thread factory
    new Factory(s"TaskQueueDispatcher-${queue.identity.name}")
  )
  /**
   * One permit per idle worker slot, starting at the core size. In cluster-wide mode the core size
   * is 0, so nothing is polled until setTargetParallelism raises it.
   */
  private[queue] val idleCount = new Semaphore(executor.getCorePoolSize)
  private[queue] val pollThread = new Thread(() => poll(), s"TaskQueueDispatcher-${queue.identity.name}")
  private val waiter = new Object
  @volatile private var stopping = false
  private var errorCount: Long = 0L

  // install listener for new tasks/task ready
  queue.setListener(() => stopWaiting())

  def start(): Unit = {

    queueBasedMetrics.trackActiveThreads(activeThreads)

    // start polling for tasks
    pollThread.start()
  }

  def drain(): Unit = {
    stopping = true

    // wake up poll thread if it's waiting
    idleCount.release()
    stopWaiting()

    // initiate executor drain (i.e. don't accept new tasks anymore + wait for remaining tasks to finish)
    executor.shutdown()
  }

  def abort(): Int = {
    // if draining didn't work, try something more aggressive.
    executor.shutdownNow()
    activeThreads
  }

  def awaitTermination(gracePeriod: FiniteDuration): Boolean = {
    val before = System.currentTimeMillis()

    // await termination of poll thread first
    pollThread.join(gracePeriod.toMillis.max(1))
    val elapsed = System.currentTimeMillis() - before
    // The executor gets whatever is left of the grace period after the poll thread has stopped.
    val remaining = (gracePeriod.toMillis - elapsed).max(0)

    executor.awaitTermination(remaining, TimeUnit.MILLISECONDS)
  }

  private def activeThreads: Int = {
    // Permits not available belong to threads that are running tasks.
    targetParallelism - idleCount.availablePermits
  }

  def actualParallelism: Int = executor.getPoolSize

  def targetParallelism: Int = executor.getCorePoolSize

  def setTargetParallelism(targetSize: Int): Unit = {
    this.synchronized {
      val currentSize = targetParallelism
      val delta = targetSize - currentSize
      if (delta != 0) {
        logger.debug(s"Trying to resize number of threads for $queue from $currentSize to $targetSize.")
        executor.setCorePoolSize(targetSize)

        // if we need to increase capacity, release semaphores
        if (delta > 0) {
          logger.trace(s"Increasing allowed number of threads for $queue by $delta.")
          idleCount.release(delta)
        } else {
          logger.trace(s"Signalling ${-delta} threads for $queue to stop after finishing the current task.")
          stopRequestCount.getAndAdd(-delta)

          // wait until threads have actually stopped
          waitUntil(100.millis) { actualParallelism == targetParallelism }
        }
      }
    }
  }

  @tailrec
  private def waitUntil(maxDuration: FiniteDuration)(condition: => Boolean): Unit = {
    if(!condition && maxDuration > 0.millis) {
      val step = 10.millis
      Thread.sleep(step.toMillis)
      waitUntil(maxDuration - step)(condition)
    }
  }

  override def toString(): String = queue.identity.name

  private def poll(): Unit = {
    val handlerId = HandlerId(core.getXASId, Thread.currentThread().getId)
    while (!stopping) {
      try {
        // wait until there is at least one thread idle
        idleCount.acquire()

        if (!stopping) {
          val startedTasks = this.synchronized {
            // determine how many tasks to acquire; one plus the number of available permits
            val taskCount = idleCount.availablePermits() + 1

            // try to acquire n tasks
            logger.trace(s"Acquiring $taskCount tasks from $queue on ${core.getXASId}.")
            val tasks = acquireTasks(handlerId, taskCount)
            logger.trace(s"Received ${tasks.size} tasks from $queue on ${core.getXASId}.")

            // reserve semaphores for the number of tasks received
            if (tasks.size > 1) {
              idleCount.acquire(tasks.size - 1)
            } else if (tasks.isEmpty) {
              idleCount.release(); // we're not retrieving a task, return the permit.
            }

            // start task execution
            tasks.foreach(task => dispatchTask(task))

            tasks
          }
          // if we did not get any tasks, wait before polling again.
          if (startedTasks.isEmpty) waitFor(backoff)
        }
      } catch {
        // Errors raised while stopping, such as interrupts from shutdownNow, are not logged.
        case e: Exception => if (!stopping) {
          logger.error(s"Unexpected error occurred while executing background tasks on $queue.", e)
        }
      }
    }
    logger.debug(s"Execution of thread ${handlerId.threadId} terminated on $queue.")
  }

  @tailrec
  private[queue] final def acquireTasks(handlerId: HandlerId, taskCount:Int, retryCount: Int = 0): Seq[Task] = {
    queue.acquire(handlerId, taskCount) match {
      case Pending(tasks) =>
        // success
        if (errorCount > 0) {
          logger.info(s"Successfully retrieved next task from $queue after $errorCount previous errors.")
          errorCount = 0
        }

        tasks
      case Retry =>
        // initiate backoff and retry
        if (retryCount < maxRetryCount) {
          sleep(retryCount)
          // Stops retrying once a drain has started.
          if (stopping) Nil else acquireTasks(handlerId, taskCount, retryCount + 1)
        } else {
          Nil
        }
      case Failed(reason, cause) =>
        // log only the first of consecutive failures and count them
        if (!stopping) {
          if (errorCount == 0) {
            logger.error(s"Failed to retrieve next task from $queue: $reason", cause.orNull)
          }
          errorCount += 1
        }

        Nil
      case Empty =>
        // nothing to be done
        Nil
    }
  }

  private def dispatchTask(task: Task): Unit = {
    try {
      executor.execute(() => {
        logger.trace(s"Executing $task from $queue on ${Thread.currentThread().getName}.")
        try {
          queueBasedMetrics.recordTaskWaitTime(System.currentTimeMillis() - task.getQueuedTime(systemContext).getTime)
          queueBasedMetrics.timeTaskExecution(task)(executeTask(task))
        } finally {
          // A stopping thread keeps its permit, so the permit count shrinks along with the thread
          // count.
          if (!threadStopRequested()) {
              // release my own semaphore after executing the task
              idleCount.release()
              stopWaiting()
          } else {
            // thread stop has been requested, don't release semaphore and let thread die
            logger.debug(s"Stopped 1 thread for $queue.")
          }
        }
      })
    } catch {
      // The task's handler is reset and committed so the task can be acquired again instead of
      // staying claimed by this dispatcher.
      case _: RejectedExecutionException =>
        // release task, we can not process it
        logger.warn(s"Execution was rejected; releasing $task to $queue.")
        val context = core.createSystemContext()
        task.resetHandler()(context)
        core.commit(context, task.entity)

        // release the permit for this failed task again.
        idleCount.release()
    }
  }

  private def executeTask(task: Task): Unit = {
    task.execute(core) match {
      // The task is not removed, so it stays in the queue for a later run.
      case scala.util.Failure(e) if stopping =>
        // if we failed to execute a task and it was caused by a system shutdown, leave the task in the queue.
        logger.debug(s"The $task from $queue failed during shutdown.", e)
      case result =>
        result.failed.foreach(e => logger.error(s"Failed to execute $task from $queue.", e))
        queue.remove(task, result)
    }
  }

  private def threadStopRequested(): Boolean = {
    val count = stopRequestCount.get
    // The count is decremented only if no other thread changed it first. A thread that loses the
    // race keeps running.
    count > 0 && stopRequestCount.compareAndSet(count, count - 1)
  }

  protected def sleep(retryCount: Int): Unit = {
    // Exponential backoff: retry 0 waits 1 ms and retry 9 waits 512 ms. With the default 10
    // retries that is about 1023 ms in total.
    waitFor((1L << retryCount).millis)
  }

  private def waitFor(duration: FiniteDuration): Unit = {
    if (!stopping) {
      waiter.synchronized {
        waiter.wait(duration.toMillis)
      }
    }
  }

  private def stopWaiting(): Unit = {
    waiter.synchronized {
      waiter.notifyAll()
    }
  }
}
