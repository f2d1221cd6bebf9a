/*
 * Describes a retry schedule as an immutable value: each call to nextRetry returns the strategy
 * for the following attempt, or None once triesLeft reaches zero. There are two variants, one with
 * a fixed delay and one whose delay doubles up to a cap. Both serialise to JSON objects tagged by
 * a "type" field, with durations stored as whole milliseconds. The public jsonFormat reads that
 * tag and hands off to the matching private format.
 */
package com.dravivo.modules.queue

import java.time.Duration

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import spray.json.DefaultJsonProtocol._
import spray.json._

sealed trait RetryStrategy {
  def interval: Duration
  def nextRetry: Option[RetryStrategy]
}

object RetryStrategy {

  /**
   * With triesLeft 2, nextRetry returns copies with 1 and then 0, and then None, which allows two
   * more retries. Negative counts act like zero.
   */
  case class FixedInterval(triesLeft: Int, interval: Duration) extends RetryStrategy {
    override def nextRetry: Option[RetryStrategy] = {
      if (triesLeft > 0) {
        Some(this.copy(triesLeft = triesLeft - 1))
      } else {
        None
      }
    }
  }

  case class ExponentialInterval(triesLeft: Int, interval: Duration, maximum: Duration)
    extends RetryStrategy {
    /**
     * Example: with interval 1000 ms and maximum 5000 ms, successive calls give 2000, 4000, 5000,
     * 5000 for as long as tries remain.
     */
    override def nextRetry: Option[RetryStrategy] = {
      if (triesLeft > 0) {
        Some(this.copy(
          triesLeft = triesLeft - 1,
          interval = doubleInterval
        ))
      } else {
        None
      }
    }

    // Doubles the interval, capped at the maximum.
    private def doubleInterval =
      // Works in whole milliseconds, so any sub-millisecond part is dropped. An interval already
      // above the maximum falls to the maximum.
      Duration.ofMillis((interval.toMillis * 2).min(maximum.toMillis))
  }

  private implicit object fixedIntervalFormat extends RootJsonFormat[FixedInterval]
    with ProductFormats with DefaultJsonProtocol {
    /**
     * The "type" field is not checked here because jsonFormat has already dispatched on it. A
     * missing or mistyped field makes fromField throw spray-json's deserialization error.
     */
    override def read(value: JsValue): FixedInterval = {
      val triesLeft = fromField[Int](value, "triesLeft")
      val interval = fromField[Long](value, "interval")
      FixedInterval(triesLeft, Duration.ofMillis(interval))
    }

    override def write(strategy: FixedInterval): JsValue = JsObject(
      "type" -> JsString("fixed"),
      "triesLeft" -> JsNumber(strategy.triesLeft),
      "interval" -> JsNumber(strategy.interval.toMillis)
    )
  }

  private implicit object exponentialIntervalFormat extends RootJsonFormat[ExponentialInterval]
    with ProductFormats with DefaultJsonProtocol {
    override def read(value: JsValue): ExponentialInterval = {
      val triesLeft = fromField[Int](value, "triesLeft")
      val interval = fromField[Long](value, "interval")
      val maximum = fromField[Long](value, "maximum")
      ExponentialInterval(triesLeft, Duration.ofMillis(interval), Duration.ofMillis(maximum))
    }

    override def write(strategy: ExponentialInterval): JsValue = JsObject(
      "type" -> JsString("exponential"),
      "triesLeft" -> JsNumber(strategy.triesLeft),
      "interval" -> JsNumber(strategy.interval.toMillis),
      "maximum" -> JsNumber(strategy.maximum.toMillis)
    )
  }

  /**
   * Not implicit, so callers must pass it explicitly where a JsonFormat is needed.
   */
  val jsonFormat: JsonFormat[RetryStrategy] = new RootJsonFormat[RetryStrategy] {
    override def read(value: JsValue): RetryStrategy = {
      value match {
        case JsObject(_) => value.asJsObject.fields.get("type") match {
          case Some(JsString("fixed")) => fixedIntervalFormat.read(value)
          case Some(JsString("exponential")) => exponentialIntervalFormat.read(value)
          // Also reached by a tag that is not a string, such as a number.
          case Some(unsupported) =>
            throw unexpectedJsonException(s"unsupported type", unsupported)
          case None =>
            throw unexpectedJsonException(s"missing type", value)
        }
        case _ =>
          throw unexpectedJsonException(s"expected object", value)
      }
    }

    // The trait is sealed, so these two cases match every RetryStrategy.
    override def write(strategy: RetryStrategy): JsValue = strategy match {
      case strategy: FixedInterval => fixedIntervalFormat.write(strategy)
      case strategy: ExponentialInterval => exponentialIntervalFormat.write(strategy)
    }

    private def unexpectedJsonException(message: String, value: JsValue) =
      new DravivoRuntimeException(
        s"Unexpected JSON format for retry value, $message: ${value.compactPrint}.")
  }
}
