package com.dravivo.basis.actionmanagement

import java.time.Duration

import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.actionmanagement.MicroflowCallBuilder

/**
 * The overrides below narrow the inherited return types so that chained calls keep the
 * InternalMicroflowCallBuilder type and its extra methods, such as withParamValues.
 */
trait InternalMicroflowCallBuilder extends MicroflowCallBuilder with ActionCallBuilderUtil {

  val name: String

  /**
   * Add a parameter to this call
   *
   * @param name  name of the parameter
   * @param value value of the parameter
   * @return The builder (itself)
   */
  override def withParam(name: String, value: AnyRef): InternalMicroflowCallBuilder

  // Narrows the return type of the inherited implementation
  override def withParams(params: java.util.Map[String, AnyRef]): InternalMicroflowCallBuilder =
    // The explicit super selects MicroflowCallBuilder's implementation. The cast holds only if
    // that implementation returns an instance of this trait; otherwise it throws a
    // ClassCastException.
    super[MicroflowCallBuilder].withParams(params).asInstanceOf[InternalMicroflowCallBuilder]

  /**
   * Return a new copy of this builder which will call the same action, but with the given set of parameters in addition
   * to any previously configured parameters.
   */
  def withParamValues(params: Map[String, DravivoValue]): InternalMicroflowCallBuilder

  /**
   * This is declared again only to narrow the return type for chaining.
   */
  override def inTransaction(executeInTransaction: Boolean): InternalMicroflowCallBuilder

  /**
   * Set the retry behaviour for this task. If it fails, it is retried at most the given number of
   * times, with the given delay in between attempts.
   *
   * @param numberOfAttempts Maximal number of attempts before giving up
   * @param interval         The duration to wait after every failed attempt
   * @return the builder itself
   */
  override def withRetry(numberOfAttempts: Int, interval: Duration): InternalMicroflowCallBuilder

  /**
   * Set the retry behaviour for this task. If it fails, it is retried according to
   * an exponential backoff behaviour.
   * <p>
   * The attempts are scheduled based on an exponential backoff calculation, where the wait
   * until attempt n is calculated as initialInterval * (2 ^ (n - 2)). For example, for an
   * initial delay of five seconds, the 2nd attempt is scheduled 5 seconds after the first
   * attempt, the 3rd attempt is scheduled 10 seconds after the 2nd attempt, the 4th attempt
   * scheduled 20 seconds after the 3rd attempt, etc.
   * <p>
   * By default, the maximum duration between two retries is set to 1 day.
   *
   * @param numberOfAttempts Maximal number of attempts before giving up
   * @param initialInterval  The duration until the second attempt, the interval where an error could occur
   * @return the builder itself
   */
  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration): InternalMicroflowCallBuilder =
    // The cap defaults to one day (86400 s). With a 5 s initial interval, the wait before attempt
    // 16 is 5 * 2^14 = 81920 s. Attempt 17 would be 163840 s, so it is capped at 86400 s.
    withExponentialRetry(numberOfAttempts, initialInterval, Duration.ofDays(1))

  /**
   * Set the retry behaviour for this task. If it fails, it is retried according to
   * an exponential backoff behaviour with a limited maximal interval duration.
   * <p>
   * The attempts are scheduled based on an exponential backoff calculation, where the wait
   * until attempt n is calculated as initialInterval * (2 ^ (n - 2)). For example, for an
   * initial delay of five seconds, the 2nd attempt is scheduled 5 seconds after the first
   * attempt, the 3rd attempt is scheduled 10 seconds after the 2nd attempt, the 4th attempt
   * scheduled 20 seconds after the 3rd attempt, etc.
   *
   * @param numberOfAttempts Maximal number of attempts before giving up
   * @param initialInterval  The duration after the first attempt before the second attempt, the interval where an error could firstly occur
   * @param maximumInterval  The maximum gap duration between two attempts, the interval where an error could occur can not continue to grow after it reaches the maximum gap
   * @return the builder itself
   */
  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration, maximumInterval: Duration): InternalMicroflowCallBuilder
}
