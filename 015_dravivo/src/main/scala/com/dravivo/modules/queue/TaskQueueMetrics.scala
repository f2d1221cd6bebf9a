/*
 * Records per-queue metrics on the shared InternalMetrics, each tagged with the queue's name. A
 * caller gets a per-queue object from queueBasedMetrics, then records wait times, registers an
 * active-thread gauge and wraps task runs in a timer also tagged with the task name.
 */
package com.dravivo.modules.queue

import java.util.concurrent.TimeUnit

import com.dravivo.metrics.InternalMetrics
import com.dravivo.metrics.InternalMetrics.NameCheck._

trait TaskQueueMetrics {
  def queueBasedMetrics(queueIdentity: QueueIdentity) : QueueBasedMetrics
}

trait QueueBasedMetrics {

  def recordTaskWaitTime(durationInMs: Long): Unit

  def trackActiveThreads(supplier: => Int): Unit

  def timeTaskExecution[A](task: Task)(exec: =>  A) : A

}

case class DravivoTaskQueueMetrics(internalMetrics: InternalMetrics) extends TaskQueueMetrics {

  case class QueueBasedMetricsImpl(queueIdentity: QueueIdentity) extends QueueBasedMetrics {

    /**
     * Lazy, so this timer is built on the first recordTaskWaitTime and then reused by this
     * instance only.
     */
    private lazy val waitTimeMetric = internalMetrics
      .createTimer("mx.runtime.stats.taskqueue.queue_wait_time")(internalPrefixCheck)
      .withTag("queue", queueIdentity.name)
      .build()

    override def recordTaskWaitTime(durationInMs : Long) = {
      waitTimeMetric.record(durationInMs, TimeUnit.MILLISECONDS)
    }

    override def trackActiveThreads(supplier: => Int): Unit = {
      internalMetrics
        .createGauge("mx.runtime.stats.taskqueue.queue_active_threads", supplier)(internalPrefixCheck)
        .withTag("queue", queueIdentity.name)
        .build()
    }

    /**
     * Builds a new timer on each call and passes exec as a thunk, so the task runs inside record
     * and its result is returned.
     */
    override def timeTaskExecution[A](task:Task)(exec : => A) = {
      internalMetrics
        .createTimer("mx.runtime.stats.taskqueue.task_execution_time")(internalPrefixCheck)
        .withTag("queue", queueIdentity.name)
        .withTag("task", task.name)
        .build()
        .record(() => exec)
    }
  }

  /**
   * Returns a new instance on each call, so instances share no lazy wait-time timer.
   */
  override def queueBasedMetrics(queueIdentity: QueueIdentity): QueueBasedMetrics = QueueBasedMetricsImpl(queueIdentity)
}
