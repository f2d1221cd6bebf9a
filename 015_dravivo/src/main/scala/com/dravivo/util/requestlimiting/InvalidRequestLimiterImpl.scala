/*
 * Tracks invalid requests for one client id: each one is timestamped in a sliding window, a window
 * count at the threshold starts a timed block that a later shouldBlockRequests call lifts, and
 * long inactivity marks the limiter outdated so an owner can drop it.
 */
package com.dravivo.util.requestlimiting

import com.dravivo.logging.ILogNode
import com.dravivo.util.InvalidRequestLimiter

import java.time.{Clock, Instant}
import scala.concurrent.duration.FiniteDuration

class InvalidRequestLimiterImpl(
    logger: ILogNode,
    id: String,
    threshold: Long,
    windowSize: FiniteDuration,
    blockingDuration: FiniteDuration,
    clock: Clock = Clock.systemUTC(),
) extends InvalidRequestLimiter {
  private val windowSizeMillis       = windowSize.toMillis
  private val blockingDurationMillis = blockingDuration.toMillis
  private val timeWindow             = SlidingWindowLog(windowSize, clock)

  @volatile
  private var blocked   = false
  /**
   * Set before blocked becomes true, so any thread that reads blocked as true through the volatile
   * also sees the matching block start.
   */
  @volatile
  private var blockedAt = Instant.now(clock)

  override def invalidRequest(): Unit = timeWindow.recordTime()

  override def shouldBlockRequests(): Boolean = {
    if (blocked) {
      // Strictly greater: with a 10 s block, a call 10 000 ms later still blocks; at 10 001 ms the
      // block lifts and this call returns false without checking the count.
      if (Instant.now(clock).toEpochMilli - blockedAt.toEpochMilli > blockingDurationMillis) {
        blocked = false
      }
    } else {
      if (timeWindow.count() >= threshold) {
        blockedAt = Instant.now(clock)
        blocked = true
        logger.warn(s"Blocked client with id ${id} for ${blockingDuration}")
      }
    }
    blocked
  }

  // Outdated once there was no activity for threshold times the window size
  override def isOutdated: Boolean =
    Instant.now(clock).toEpochMilli - timeWindow.lastActivity.toEpochMilli > windowSizeMillis * threshold
}

object InvalidRequestLimiterImpl {

  def apply(
      logger: ILogNode,
      id: String,
      configuration: InvalidRequestLimiterConfiguration,
  ): InvalidRequestLimiterImpl = {
    new InvalidRequestLimiterImpl(
      logger,
      id,
      configuration.threshold,
      configuration.windowSize,
      configuration.blockingDuration,
    )
  }

  /**
   * Overload that takes a clock, letting callers control time.
   */
  def apply(
      logger: ILogNode,
      id: String,
      configuration: InvalidRequestLimiterConfiguration,
      clock: Clock,
  ): InvalidRequestLimiterImpl = {
    new InvalidRequestLimiterImpl(
      logger,
      id,
      configuration.threshold,
      configuration.windowSize,
      configuration.blockingDuration,
      clock,
    )
  }

}
