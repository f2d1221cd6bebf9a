package com.dravivo.basis.actionmanagement

import java.time.Duration

import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.actionmanagement.UserActionCallBuilder
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * The overrides narrow the inherited return types so that chained calls keep the
 * InternalUserActionCallBuilder type, including withParamValues.
 */
trait InternalUserActionCallBuilder extends UserActionCallBuilder with ActionCallBuilderUtil {

  val name: String

  /**
    * Return a new copy of this builder which will call the same action, but with the given set of original input values in addition
    * to any previously configured parameters.
    */
  def withParamValues(context: IContext, params: Seq[DravivoValue]): InternalUserActionCallBuilder

  /**
   * The parameters are positional varargs, unlike the named map on the microflow builder. This is
   * declared again only to narrow the return type.
   */
  override def withParams(params: AnyRef*): InternalUserActionCallBuilder

  /**
   * Set the retry behaviour for this task. If it fails, it is retried at most the given number of
   * times, with the given delay in between attempts.
   *
   * @param numberOfAttempts Maximal number of attempts before giving up
   * @param interval         The duration to wait after every failed attempt
   * @return the builder itself
   */
  override def withRetry(numberOfAttempts: Int, interval: Duration): InternalUserActionCallBuilder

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
  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration): InternalUserActionCallBuilder =
    // The cap defaults to one day. With a 5 s start, attempt 16 waits 81920 s and attempt 17 is
    // capped at 86400 s instead of 163840 s.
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
  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration, maximumInterval: Duration): InternalUserActionCallBuilder
}
