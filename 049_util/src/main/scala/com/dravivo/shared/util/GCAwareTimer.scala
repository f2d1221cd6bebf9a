package com.dravivo.shared.util

import java.lang.management.{GarbageCollectorMXBean, ManagementFactory}
import java.util.concurrent.TimeUnit

import scala.annotation.tailrec
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future, TimeoutException}
import scala.jdk.CollectionConverters._
import scala.util.Try

object GCAwareTimer {

  /**
   * Eagerly await result from given future. If evaluation exceeds given millisecond timeout, throw TimeoutException.
   * Timeout value will be extended by the time the JVM was in stop-the-world garbage collection during the wait,
   * in order to correct for GC as a source of timeout.
   * @param future executing future
   * @param timeoutMillis uncorrected timeout
   * @tparam T type of future action
   * @throws TimeoutException
   * @return T if the operation succeeds
   */
  def await[T](future: Future[T], timeoutMillis: Long): T =
    accurateAwait(future, timeoutMillis) match {
      // get rethrows the exception if the future failed.
      case Some(result) => result.get
      case None         => throw new TimeoutException(s"The operation time exceeded ${timeoutMillis}ms.")
    }

  /**
   * Returns None only when the wait timed out with less than 10 ms of GC time during it.
   */
  @tailrec private[util] def accurateAwait[T](future: Future[T], maxTimeMillis: Long): Option[Try[T]] = {
    val tolerance = 10 // milliseconds timer variation
    val (finished, gcPause) =
      withMeasureGCPause {
        try {
          Await.ready(future, Duration(maxTimeMillis, TimeUnit.MILLISECONDS))
          true
        } catch {
          case _: TimeoutException =>
            false
        }
      }
    // After a timeout with GC, waits again for the GC time, capped at the last wait; e.g. a 1000
    // ms wait with 300 ms GC waits 300 ms more.
    if (finished || gcPause < tolerance) future.value
    else accurateAwait(future, math.min(gcPause, maxTimeMillis))
  }

  private def withMeasureGCPause[T](block: => T): (T, Long) = {
    val totalPauseBefore = measureJvmTotalGC()
    val result = block
    val totalPauseAfter = measureJvmTotalGC()
    (result, totalPauseAfter - totalPauseBefore)
  }

  private def measureJvmTotalGC(): Long =
    // getCollectionTime returns -1 when a collector cannot report it; such values are dropped from
    // the sum.
    garbageCollectors.map(_.getCollectionTime).filter(_ > 0).sum

  private lazy val garbageCollectors: List[GarbageCollectorMXBean] = ManagementFactory.getGarbageCollectorMXBeans.asScala.toList

}
