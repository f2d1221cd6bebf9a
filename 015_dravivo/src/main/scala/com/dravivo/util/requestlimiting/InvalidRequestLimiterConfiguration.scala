/*
 * Threshold, counting window and block length for one group of requests.
 */
package com.dravivo.util.requestlimiting

import scala.concurrent.duration.FiniteDuration

trait InvalidRequestLimiterConfiguration {
  def threshold: Long
  def windowSize: FiniteDuration
  def blockingDuration: FiniteDuration
}
