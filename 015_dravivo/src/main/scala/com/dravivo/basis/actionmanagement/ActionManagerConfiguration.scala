/*
 * Declares the settings that control asynchronous action processing and the runtime shutdown grace
 * period, each registered through the Configuration base with a key, a type and a default. The
 * OSGi component provides the implementation, and each accessor returns the current value of its
 * registered setting.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.configuration.Configuration
import com.dravivo.configuration.Configuration.IntType
import org.osgi.service.component.annotations.Component

import scala.concurrent.duration.{DurationInt, FiniteDuration}

trait ActionManagerConfiguration extends Configuration {
  /** The maximum number of threads to use for processing asynchronous actions. */
  def asyncActionMaxPoolSize: Int

  /** The maximum number of pending jobs in the asynchronous action queue. */
  def asyncActionMaxQueueSize: Int

  /**
   * Grace period for runtime shutdown, read from a millisecond-typed setting.
   */
  def runtimeShutdownGracePeriod: FiniteDuration
}

/**
 * Exposed under both interfaces, so code that asks for the specific trait and code that asks for
 * the generic Configuration service both get this instance.
 */
@Component(service = Array(classOf[ActionManagerConfiguration], classOf[Configuration]))
class ActionManagerConfigurationImpl extends ActionManagerConfiguration {

  /**
   * Defaults are 200 threads and a queue of 10 pending jobs.
   */
  private val AsyncActionMaxPoolSize       = register("com.dravivo.core.actionmanagement.async.MaxPoolSize", IntType, 200)
  private val AsyncActionMaxQueueSize      = register("com.dravivo.core.actionmanagement.async.MaxQueueSize", IntType, 10)
  /**
   * The 10.seconds default equals 10000 ms under the Millis duration type.
   */
  private val RuntimeShutdownGracePeriod   = register("com.dravivo.core.ShutdownGracePeriod", Configuration.DurationType.Millis, 10.seconds)

  override def asyncActionMaxPoolSize: Int = AsyncActionMaxPoolSize.value
  override def asyncActionMaxQueueSize: Int = AsyncActionMaxQueueSize.value
  override def runtimeShutdownGracePeriod: FiniteDuration = RuntimeShutdownGracePeriod.value
}
