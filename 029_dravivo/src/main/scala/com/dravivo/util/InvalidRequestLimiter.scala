package com.dravivo.util

/**
 * Tracks failed requests for one id; outdated limiters can be dropped by their manager.
 */
trait InvalidRequestLimiter {

  /**
    * Notify limiter that a new request has failed.
    */
  def invalidRequest(): Unit

  /**
    * Returns whether subsequent requests should be blocked.
    */
  def shouldBlockRequests(): Boolean

  /**
    * True if this limiter is outdated. This means that the limiter can be discarded.
    * @return true if this limiter is outdated
    */
  def isOutdated: Boolean
}
