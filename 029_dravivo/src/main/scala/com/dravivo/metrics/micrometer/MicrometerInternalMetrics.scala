/*
 * Meters are made in two steps. create checks the name at once and returns an immutable builder;
 * build registers the micrometer meter on the composite and wraps it in this module's type.
 * Registries from factory services join the composite when bound, and leave it and close when
 * unbound. Meters held by a micrometer composite also reach child registries that are added later.
 */
package com.dravivo.metrics.micrometer

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import com.dravivo.metrics.InternalMetrics.NameCheck
import com.dravivo.metrics.Metric.Builder
import com.dravivo.metrics._
import io.micrometer.core.instrument.{MeterRegistry, Tag, Tags, composite}
import java.util.concurrent.ConcurrentHashMap
import org.osgi.service.component.annotations.{Activate, Component, Reference, ReferenceCardinality, ReferencePolicy}

import scala.concurrent.duration.FiniteDuration

/** InternalMetrics over micrometer: every meter goes to one composite registry holding a registry of each factory. */
@Component(service = Array(classOf[InternalMetrics]))
class MicrometerInternalMetrics @Activate() () extends InternalMetrics {
  val registry = new composite.CompositeMeterRegistry()

  /**
   * Records which child registry each factory made, so unbinding removes and closes that one and
   * no other.
   */
  private val factoryRegistries = new ConcurrentHashMap[MeterRegistryFactory[_], MeterRegistry]()

  /**
   * Any number of factories, bound and unbound while the component runs; unbind names
   * removeMeterRegistryFactory.
   */
  @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeMeterRegistryFactory")
  def addMeterRegistryFactory(factory: MeterRegistryFactory[_]): Unit = {
    val r = factory.createMeterRegistry(Map.empty[String, String])
    factoryRegistries.put(factory, r)
    registry.add(r)
  }

  def removeMeterRegistryFactory(factory: MeterRegistryFactory[_]): Unit = {
    val r = factoryRegistries.remove(factory)
    // The registry is null when the factory was never bound or was already removed; then nothing
    // happens.
    if (r != null) {
      registry.remove(r)
      r.close()
    }
  }

  /**
   * copy with new Tags leaves this builder as it was, so one builder can branch into differently
   * tagged meters.
   */
  private case class MeterBuilder[T <: Metric](name: String, tags: Tags, make: (String, Tags) => T) extends Builder[T] {
    override def withTag(key: String, value: String): Builder[T] = copy(tags = tags.and(Tag.of(key, value)))
    override def build(): T = make(name, tags)
  }

  private def builder[T <: Metric](name: String, check: NameCheck)(make: (String, Tags) => T): Builder[T] = {
    // An invalid name throws IllegalArgumentException here, before any build.
    require(check.isValid(name), s"Invalid metric name '$name'. ${check.description}")
    MeterBuilder(name, Tags.empty(), make)
  }

  override def createCounter(name: String, check: NameCheck): Builder[Counter] = builder(name, check) { (n, tags) =>
    val c = io.micrometer.core.instrument.Counter.builder(n).tags(tags).register(registry)
    new Counter { override def increment(): Unit = c.increment() }
  }

  override def createTimer(name: String)(implicit check: NameCheck): Builder[Timer] = builder(name, check) { (n, tags) =>
    val t = io.micrometer.core.instrument.Timer.builder(n).tags(tags).register(registry)
    new Timer {
      override def record(amount: Long, unit: TimeUnit): Unit = t.record(amount, unit)
      override def record[A](f: () => A): A = t.recordCallable(() => f())
    }
  }

  override def createGauge(name: String)(implicit check: NameCheck): Builder[Gauge] = builder(name, check) { (n, tags) =>
    // The gauge reads this value on each measurement; it is 0 until set, and the last set wins.
    val v = new AtomicReference[java.lang.Double](0d)
    io.micrometer.core.instrument.Gauge.builder(n, () => v.get()).tags(tags).register(registry)
    new Gauge { override def set(value: Double): Unit = v.set(value) }
  }

  /** The value is measured at most once per ttl, when one is given. */
  override def createGauge(name: String, value: => Double, ttl: => Option[FiniteDuration])(implicit check: NameCheck): Builder[AutoGauge] =
    builder(name, check) { (n, tags) =>
      val gauge = new AutoGauge {
        private var last: Option[(Long, Double)] = None
        // Locked on the gauge object, so concurrent gets measure at most once per window.
        override def get(): Double = synchronized {
          val now = System.nanoTime()
          last match {
            // Example: with a ttl of 10 s and a value measured at t, a get at t+4 s returns the
            // cached value and a get at t+10 s measures again. With ttl None, exists is false, so
            // every get measures.
            case Some((at, v)) if ttl.exists(t => now - at < t.toNanos) => v
            case _ => val v = value; last = Some((now, v)); v
          }
        }
      }
      io.micrometer.core.instrument.Gauge.builder(n, () => gauge.get(): java.lang.Double).tags(tags).register(registry)
      gauge
    }
}
