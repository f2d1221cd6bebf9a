/*
 * Runs a by-name block once, pairing its result with elapsed milliseconds, or returning any thrown
 * exception as Left.
 */
package com.dravivo.mlkit.microflow.actions.handler

import scala.util.Try

case class TimedResult[T](latency: Long, result: T)

object TimedResult {

  def apply[R](codeBlock: => R): Either[Throwable, TimedResult[R]] =
    Try {
      val startTime = System.currentTimeMillis
      val result    = codeBlock
      val endTime   = System.currentTimeMillis

      new TimedResult(endTime - startTime, result)
    }.toEither
}
