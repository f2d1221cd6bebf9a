/*
 * Declares a factory for counters, timers and gauges whose names are judged by a NameCheck, and
 * defines the only two checks the sealed trait allows. The internal check is implicit, so Scala
 * callers of the implicit-parameter methods get it unless they pass the public one, while
 * createCounter takes its check explicitly.
 */
package com.dravivo.metrics

import java.util.Locale

import com.dravivo.metrics.InternalMetrics.NameCheck
import com.dravivo.metrics.Metric.Builder

import scala.concurrent.duration.FiniteDuration

trait InternalMetrics {
  def createCounter(name: String, check: NameCheck): Builder[Counter]
  def createTimer(name: String)(implicit check: NameCheck): Builder[Timer]
  def createGauge(name: String)(implicit check: NameCheck): Builder[Gauge]
  def createGauge(name: String, value: => Double, ttl: => Option[FiniteDuration] = Option.empty)(
      implicit check: NameCheck
  ): Builder[AutoGauge]
}

object InternalMetrics {
  sealed trait NameCheck {
    def isValid(name: String): Boolean

    /** Provided to the user when the NameCheck fails.
      */
    def description: String
  }

  object NameCheck {
    private val DravivoPrefix = "mx"
    /**
     * For example, "mx.jvm.heap" matches, but "mx.JVM" and "mx." do not; the doubled $ yields a
     * literal end anchor.
     */
    private val InternalRegex = s"^$DravivoPrefix\\.[a-z0-9_\\.]+$$".r
    private val PublicRegex = "^[A-Za-z][A-Za-z0-9_\\.]*$".r

    implicit object internalPrefixCheck extends NameCheck {
      override def isValid(name: String): Boolean = InternalRegex.matches(name)

      override def description: String =
        s"Internal metrics must be lower-case alpha-numeric, dot or underscore and start with '${DravivoPrefix}.'."
    }

    object publicPrefixCheck extends NameCheck {
      override def isValid(name: String): Boolean = {
        // Lower-casing with Locale.ROOT makes "MX.foo" fail too, not just "mx.foo".
        PublicRegex.matches(name) && !name.toLowerCase(Locale.ROOT).startsWith(s"${DravivoPrefix}.")
      }

      override def description: String =
        s"Metrics created using the Java API must be alpha-numeric, dot or underscore and cannot start with '${DravivoPrefix}'."
    }
  }
}

trait AutoGauge extends Metric {
  def get(): Double
}
