/*
 * Registers one setting, the gauge time-to-live, read as milliseconds with a default of 10
 * minutes.
 */
package com.dravivo.basis.stats

import com.dravivo.configuration.Configuration
import org.osgi.service.component.annotations.Component

import scala.concurrent.duration._

@Component(
  service = Array(classOf[RuntimeStatisticsConfiguration], classOf[Configuration])
)
class RuntimeStatisticsConfiguration extends Configuration {

  private val TimeToLive = register(
    "com.dravivo.stats.sessions.timeToLive",
    Configuration.DurationType.Millis.asInstanceOf[Configuration.Type[FiniteDuration]],
    10.minutes
  )
  /**
   * RuntimeStatistics reads this only once per gauge, when that gauge is first built.
   */
  def timeToLive: FiniteDuration = TimeToLive.value
}
