package com.dravivo.basis.actionmanagement

import java.time.Duration

import com.dravivo.core.actionmanagement.ActionCallBuilder
import com.dravivo.model.queues._
import com.dravivo.model.queues.ModelQueueRetryIntervalType._

trait ActionCallBuilderUtil extends ActionCallBuilder {

  /**
    * Applies the given queue retry configuration to this builder. Unknown retry kinds leave the builder unchanged.
    */
  def withRetry(queueRetry: ModelQueueRetry): ActionCallBuilder =
    queueRetry match {
      case fixedRetry: ModelQueueFixedRetry =>
        // Both attempts and the interval come straight from the model, and the interval is
        // converted in that model's own unit.
        withRetry(
          fixedRetry.retries,
          ActionCallBuilderUtil.createDuration(fixedRetry.interval, fixedRetry.intervalType)
        )
      case exponentialRetry: ModelQueueExponentialRetry =>
        // The initial and maximum intervals share one intervalType, so both are converted in the
        // same unit.
        withExponentialRetry(
          exponentialRetry.retries,
          ActionCallBuilderUtil.createDuration(exponentialRetry.initialInterval, exponentialRetry.intervalType),
          ActionCallBuilderUtil.createDuration(exponentialRetry.maximumInterval, exponentialRetry.intervalType)
        )
      case _ => this
    }

  /**
    * Sets the retry behaviour for this task from the given queue retry configuration, if present.
    *
    * @param queueRetry queue retry configuration
    * @return the builder
    */
  def withRetry(queueRetry: Option[ModelQueueRetry]): ActionCallBuilder = {
    // The explicit type argument keeps the result an ActionCallBuilder. None returns this builder
    // unchanged.
    queueRetry.fold[ActionCallBuilder](this)(withRetry)
  }
}

object ActionCallBuilderUtil {
  private def createDuration(interval: Int, intervalType: ModelQueueRetryIntervalType): Duration = {
    // No default case: an interval type other than these three throws a MatchError. For example, 3
    // with MINUTES gives 180 seconds.
    intervalType match {
      case SECONDS => Duration.ofSeconds(interval)
      case MINUTES => Duration.ofMinutes(interval)
      case HOURS => Duration.ofHours(interval)
    }
  }
}
