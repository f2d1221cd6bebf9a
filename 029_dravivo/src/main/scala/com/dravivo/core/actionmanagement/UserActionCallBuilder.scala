/*
 * Java action counterpart: positional parameters through withParams, and retry overrides narrowed
 * so a chain stays on UserActionCallBuilder.
 */
package com.dravivo.core.actionmanagement

import java.time.Duration

trait UserActionCallBuilder extends ActionCallBuilder {
  def withParams(params: AnyRef*): UserActionCallBuilder

  override def withRetry(numberOfAttempts: Int, interval: Duration): UserActionCallBuilder

  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration): UserActionCallBuilder

  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration, maximumInterval: Duration): UserActionCallBuilder
}
