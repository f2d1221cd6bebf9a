/*
 * Metric kinds with a tag-collecting Builder: withTag returns a builder for chaining, and build
 * makes the Counter, Timer or Gauge.
 */
package com.dravivo.metrics

import java.util.concurrent.TimeUnit

trait Metric

object Metric {
  trait Builder[T <: Metric] {
    def withTag(key: String, value: String): Builder[T]
    def build(): T
  }
}

trait Counter extends Metric {
  def increment(): Unit
}

trait Timer extends Metric {
  def record(amount: Long, unit: TimeUnit): Unit
  def record[A](f: () => A): A
}

trait Gauge extends Metric {
  def set(value: Double): Unit
}
