package com.dravivo.util

/**
 * Holds one limiter per id; get returns None when that id has none yet.
 */
trait InvalidRequestLimiterManager {
  /**
    * Get the invalid request limiter for this id
    */
  def get(id: String): Option[InvalidRequestLimiter]

  /**
    * Cleanup all limiters that are outdated.
    */
  def cleanUpOutdatedLimiters(): Unit

  /**
    * Notify manager that a new request for `id` has failed.
    * `anonymous` is true if end-user is not logged in.
    */
  def invalidRequest(id: String, anonymous: Boolean): Unit
}
