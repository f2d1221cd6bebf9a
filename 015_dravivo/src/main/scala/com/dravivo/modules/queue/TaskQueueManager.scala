/*
 * Manages the lifecycle of a set of task queues. initialize builds every configured queue and
 * decommissions queues that exist but are no longer configured. Only if all of that succeeds does
 * it build the name lookup, one dispatcher per queue, and token balancers for cluster-wide queues.
 * start then balances once and starts the dispatchers, and shutdown drains, aborts and releases
 * them. A volatile state gates getQueue and the periodic balancing, while initialize, start and
 * shutdown synchronize on the instance.
 */
package com.dravivo.modules.queue

import cats.implicits._
import com.dravivo.basis.action.system.NodeManagementAction
import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.modules.queue.TaskQueueManager._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import scala.concurrent.duration.{FiniteDuration, _}
import scala.util.{Failure, Success, Try}

class TaskQueueManager(
  core: InternalCore,
  shutdownGracePeriod: FiniteDuration,
  clusterThreadLeaseTime: FiniteDuration,
  clusterThreadBalancingInterval: FiniteDuration,
  taskQueueMetrics: TaskQueueMetrics
) {
  // Balancing must run strictly more often than a lease lasts, so a lease of 30 seconds with an
  // interval of 30 seconds throws at construction.
  if (clusterThreadBalancingInterval >= clusterThreadLeaseTime) {
    throw new DravivoRuntimeException(
      "Invalid configuration. " +
      s"'TaskQueue.ClusterThreadBalancingInterval=$clusterThreadBalancingInterval' must be smaller " +
      s"than 'TaskQueue.ClusterThreadLeaseTime=$clusterThreadLeaseTime'"
    )
  }

  private val logger: ILogNode = core.getLogger("TaskQueue")
  @volatile private var state: State = Uninitialized
  private var dispatchers: Map[QueueIdentity, TaskDispatcher] = Map.empty
  private var balancers: Seq[TokenBalancer] = Seq.empty
  private var queueIdentityMapper: Map[String, QueueIdentity] = Map.empty

  /**
   * Derives the interval as half the lease time, for example 60 seconds gives 30 seconds, which
   * passes the check above for any positive lease.
   */
  private[queue] def this(
    core: InternalCore,
    shutdownGracePeriod: FiniteDuration,
    clusterThreadLeaseTime: FiniteDuration,
    taskQueueMetrics: TaskQueueMetrics
  ) {
    this(
      core,
      shutdownGracePeriod,
      clusterThreadLeaseTime,
      optimalBalancingIntervalFor(clusterThreadLeaseTime),
      taskQueueMetrics
    )
  }

  def getQueue(queueName: String): Try[TaskQueue] = {
    // The state is read without locking. Stopping is not rejected here, so lookups still succeed
    // while a shutdown is draining.
    if (state eq Uninitialized) {
      Failure(new DravivoRuntimeException("The task queue manager has not been initialized."))
    } else if (state eq Stopped) {
      Failure(new DravivoRuntimeException("The task queue manager has been stopped."))
    } else {
      // The name resolves to an identity and then to a dispatcher, and a name missing from either
      // map becomes a Failure.
      queueIdentityMapper.get(queueName).flatMap(dispatchers.get) match {
        case Some(entry) =>
          Success(entry.queue)
        case None =>
          Failure(new DravivoRuntimeException(s"Queue '$queueName' doesn't exist."))
      }
    }
  }

  def initialize(
    configuration: Map[QueueIdentity, QueueConfiguration],
    modelUpgraded: Boolean,
    existingQueues: Set[QueueIdentity],
    createQueue: (QueueIdentity, QueueConfiguration) => TaskQueue
  ): Try[Unit] = this.synchronized {
    // This is only evaluated when an obsolete queue exists. Its zero parallelism serves only to
    // build queue objects that get decommissioned.
    lazy val nonExistingQueueConfig = QueueConfiguration(0)
    logger.info(s"Initializing task queue manager with configuration: ${configuration.mkString(", ")}.")

    // create task queues
    val queues = configuration.map { case (qId, qConf) => qId -> createQueue(qId, qConf) }
    // Obsolete queues are identities already present but absent from the new configuration.
    val obsoleteQueues =
      existingQueues.removedAll(configuration.keySet).map(qid => createQueue(qid, nonExistingQueueConfig))
    val validated = obsoleteQueues.map(_.decommission()) ++ queues.values
        .map(_.initialize(modelUpgraded))

    // Every decommission and initialize call has already run by now. sequence yields the first
    // Failure, and in that case no maps, dispatchers or balancers are replaced and the state is
    // left unchanged.
    validated.toList
      .sequence
      .map { _ =>
        queueIdentityMapper = queues.keys.map {
          qid: QueueIdentity =>
            qid.name -> qid
        }.toMap

        // create task dispatchers
        dispatchers = queues map {
            case (identity, queue) =>
              identity -> createDispatcher(queue)
          }

        // set-up token synchronization and balancing
        val hasClusterWideLimit = configuration.values.exists(_.clusterWide)
        // Token synchronization and balancers are only set up when at least one configured queue
        // is cluster-wide.
        if (hasClusterWideLimit) {
          if (modelUpgraded) {
            // Synchronize the stored tokens with the upgraded model.
            TokenSynchronizer(core).syncWithModel(queues.values)
          }

          // Create balancers for the cluster-wide queues
          balancers = dispatchers.values
              .collect { case dispatcher if dispatcher.queue.configuration.clusterWide => createBalancer(dispatcher) }
              .toSeq

          schedulePeriodicBalancing()
        }

        state = Initialized
      }
  }

  private[queue] def createBalancer(dispatcher: TaskDispatcher): TokenBalancer = {
    TokenBalancer(core, dispatcher, clusterThreadLeaseTime)
  }

  private[queue] def schedulePeriodicBalancing(): Unit = {
    val action = NodeManagementAction(
      core,
      "balance task queues"
    ) { context: IContext =>
      // The scheduled action is never cancelled. Instead each run checks the state, so balancing
      // stops once shutdown leaves Initialized.
      if (state == Initialized) {
        balancers.foreach(_.balance(context))
      }
    }
    action.schedule(clusterThreadBalancingInterval, clusterThreadBalancingInterval)
  }

  def start(): Unit = this.synchronized {
    // start may only follow a successful initialize. Calling it again after that is not rejected.
    if (state != Initialized) {
      throw new IllegalStateException(state.toString)
    }
    val context = core.createSystemContext
    // Balancing runs once before the dispatchers start, rather than waiting a full interval for
    // the first scheduled run.
    balancers.foreach(_.balance(context))
    dispatchers.values.foreach(_.start())
  }

  /** Shut down all of this XAS instance's task queues. */
  def shutdown(xasId: String): Unit = this.synchronized {
    def stop(xasId: String): Unit = {
      if (dispatchers.isEmpty) {
        // If there are no dispatchers, there is nothing to shut down.
        // This clause prevents waiting for the grace period.
        state = Stopped
      } else {
        logger.debug(s"Shutting down the task queue manager. Allowing running tasks $shutdownGracePeriod to finish.")
        state = Stopping

        dispatchers.values.foreach(_.drain())
        // Development mode shortens the polite wait to one second.
        val deadline = Deadline.now + (if (core.isInDevelopment) 1.second else shutdownGracePeriod)

        // All dispatchers share one deadline, so this wait is bounded by the grace period in
        // total, not per queue.
        val stillRunning = dispatchers.values.filterNot(_.awaitTermination(deadline.timeLeft))

        // After the polite request, interrupt _all_ running tasks.
        stillRunning.foreach(dispatcher => {
          val count = dispatcher.abort()
          logger.info(s"Interrupted $count tasks in ${dispatcher.queue}}.")
        })
        // Aborted dispatchers get a fresh full grace period, so shutdown can take about twice the
        // grace period.
        val finalDeadline = Deadline.now + shutdownGracePeriod
        stillRunning.foreach { entry =>
          if (!entry.awaitTermination(finalDeadline.timeLeft)) {
            logger.warn(
              s"Interrupted tasks in ${entry.queue} were not completed within the $shutdownGracePeriod grace period."
            )
          }
        }
        state = Stopped

        dispatchers.values.foreach(_.queue.shutdown())
        val context = core.createSystemContext()
        balancers.foreach(_.releaseAll(context))
        nodeExpired(context, xasId)
        // Dispatchers are cleared only after nodeExpired, which needs them to release the tasks
        // this instance owns in each queue.
        dispatchers = Map.empty
      }
    }

    state match {
      case Uninitialized    => throw new IllegalStateException(state.toString)
      // Repeated shutdown calls return quietly, but a shutdown before initialize throws.
      case _ @Stopped | _ @Stopping => return
      case _ @Initialized           => stop(xasId)
    }
  }

  /** Mark the tasks owned by an expired XAS instance as schedulable again. */
  def nodeExpired(context: IContext, xasId: String): Unit = {
    // With no dispatchers, as before initialize or after shutdown, nothing is released.
    if (dispatchers.nonEmpty) {
      logger.info(s"Rescheduling running tasks for expired XAS instance '$xasId'.")

      // Release the tasks the expired instance owns in every queue
      dispatchers.values.foreach(_.queue.releaseTasksOwnedBy(context, xasId))

      logger.debug(s"Rescheduled running tasks for expired XAS instance '$xasId'.")
    }
  }

  private[queue] def createDispatcher(queue: TaskQueue): TaskDispatcher = {
    logger.debug(s"Creating dispatcher for '$queue'.")
    new TaskDispatcher(
      queue,
      core,
      taskQueueMetrics.queueBasedMetrics(queue.identity)
    )
  }
}

object TaskQueueManager {
  def optimalBalancingIntervalFor(clusterThreadLeaseTime: FiniteDuration): FiniteDuration = {
    // For example, a lease of 1 minute gives an interval of 30 seconds.
    clusterThreadLeaseTime / 2
  }

  val ScheduledEventsQueue: QueueIdentity                  = QueueIdentity("59651013-f9bc-4fc1-b435-276439b07899", "System.ScheduledEventsQueue")
  val ScheduledEventsQueueConfig: (QueueIdentity, QueueConfiguration) = ScheduledEventsQueue -> QueueConfiguration(
    parallelism = 10
  )

  /**
   * The states are compared with both eq and ==, which agree because each state is a single case
   * object.
   */
  private sealed trait State

  private case object Uninitialized extends State

  private case object Initialized extends State

  private case object Stopping extends State

  private case object Stopped extends State
}
