/*
 * Holds a queue's parallelism and whether it is cluster wide or node local.
 */
package com.dravivo.modules.queue

object QueueConfiguration {
  val MAX_QUEUE_PARALLELISM: Int = 1000
}

case class QueueConfiguration(val parallelism: Int, val clusterWide: Boolean = false) {
  private val kindOfParallelism = if (clusterWide) "cluster wide" else "node local"
  /**
   * For example, QueueConfiguration(4) prints "Parallelism: 4 (node local)".
   */
  override def toString(): String = s"Parallelism: $parallelism ($kindOfParallelism)"

}
