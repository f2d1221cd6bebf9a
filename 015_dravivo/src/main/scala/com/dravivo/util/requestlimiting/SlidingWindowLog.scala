package com.dravivo.util.requestlimiting

import java.time.Clock
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedDeque
import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

/**
  * A logging data structure that, for a given sliding window, tells you how often
  * something has been called inside that window.
  *
  * This implementation allows for arbitrary window sizes. The downside is that
  * this needs to keep a log of every request in this window in memory.
  * Also, this data structure "cheats" - it determines the current count at time
  * of asking. That means it might not be as efficient as possible, for example
  * when updates are really frequent and there are no reads.
  */
abstract class SlidingWindowLog(clock: Clock) {

  /**
   * Volatile so lastActivity read on another thread sees the latest write.
   */
  @volatile
  private var timestamp: Instant = Instant.now(clock)

  /**
   * Returns the stored instant, so a recorded entry equals lastActivity.
   */
  protected def updateTimestamp(): Instant = {
    timestamp = Instant.now(clock)
    timestamp
  }

  /**
    * The timestamp of the last activity on this window log
    */
  def lastActivity: Instant = timestamp

  def recordTime(): Unit

  def count(): Int
}

object SlidingWindowLog {

  /**
    * Constructs a new sliding window log with the specified window size.
    *
    * This constructor returns a variant that defaults to a concurrency model,
    * currently [[com.dravivo.util.requestlimiting.SlidingWindowLog#synchronized]].
    *
    * @param windowSize The window size to use
    * @return a SlidingWindowLog
    */
  def apply(
      windowSize: FiniteDuration,
      clock: Clock = Clock.systemUTC(),
  ): SlidingWindowLog = synchronized(windowSize, clock)

  /**
    * Constructs a new sliding window log with the specified window size.
    *
    * This constructor returns a variant that is safe to use in situations where
    * you need concurrent access to the same sliding window log from different
    * threads.
    *
    * @param windowSize The window size to use
    * @param clock The clock
    * @return a SlidingWindowLog
    */
  def concurrent(
      windowSize: FiniteDuration,
      clock: Clock = Clock.systemUTC(),
  ): SlidingWindowLog = {
    new ConcurrentSlidingWindowLog(windowSize, clock)
  }

  /**
    * Constructs a new sliding window log with the specified window size.
    *
    * This constructor returns a variant that is safe to use in situations where
    * you need concurrent access to the same sliding window log from different
    * threads.
    *
    * @param windowSize The window size to use
    * @param clock The clock
    * @return a SlidingWindowLog
    */
  def synchronized(
      windowSize: FiniteDuration,
      clock: Clock = Clock.systemUTC(),
  ): SlidingWindowLog = {
    new SynchronizedSlidingWindowLog(windowSize, clock)
  }
}

class ConcurrentSlidingWindowLog(
    val windowSize: FiniteDuration,
    clock: Clock,
) extends SlidingWindowLog(clock) {
  /**
   * toMillis truncates, so a 1500 microsecond window becomes 1 ms.
   */
  private val windowMilli: Long = windowSize.toMillis
  private val deque = new ConcurrentLinkedDeque[Instant]()

  override def recordTime(): Unit = {
    val now = updateTimestamp()
    deque.addLast(now)
  }

  override def count(): Int = {
    // A count also counts as activity for lastActivity.
    updateTimestamp()
    // removeIf scans every entry, so order in the deque does not matter here.
    deque.removeIf { (x: Instant) =>
      // An entry exactly windowMilli old is still counted. With a 1000 ms window and an entry at 0
      // ms, it is kept at 1000 ms and dropped at 1001 ms.
      Instant.now(clock).toEpochMilli - x.toEpochMilli > windowMilli
    }
    deque.size()
  }

  override def toString(): String =
    s"${classOf[ConcurrentSlidingWindowLog].getSimpleName}(windowSize=$windowSize, records=${deque.toString()})"
}

class SynchronizedSlidingWindowLog(
    val windowSize: FiniteDuration,
    clock: Clock,
) extends SlidingWindowLog(clock) {

  private val windowMilli = windowSize.toMillis
  private val deque = new mutable.ArrayDeque[Instant]()

  override def recordTime(): Unit = {
    val now = updateTimestamp()
    // this.synchronized takes this instance's monitor lock; it is not the companion factory of the
    // same name.
    this.synchronized {
      deque += now
    }
  }

  override def count(): Int = {
    updateTimestamp()
    this.synchronized {
      // Only the head is pruned, stopping at the first entry still inside the window; later
      // entries are not checked.
      deque.removeHeadWhile { x =>
        Instant.now(clock).toEpochMilli - x.toEpochMilli > windowMilli
      }
      deque.size
    }
  }

  override def toString(): String =
    s"${classOf[SynchronizedSlidingWindowLog].getSimpleName}(windowSize=$windowSize, records=${deque.toString()})"
}
