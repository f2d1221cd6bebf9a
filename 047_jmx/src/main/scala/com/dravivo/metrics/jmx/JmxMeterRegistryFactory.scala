/*
 * OSGi component, started at once, that builds JMX meter registries from string settings:
 * createConfig wraps the map in Micrometer's Dropwizard and JMX config traits, and
 * createMeterRegistry hands that config, with the system clock, to JmxMeterRegistry.
 */
package com.dravivo.metrics.jmx

import com.dravivo.metrics.micrometer.MeterRegistryFactory
import com.dravivo.metrics.micrometer.MeterRegistryFactory.MapBasedConfig
import io.micrometer.core.instrument.Clock
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.dropwizard.DropwizardConfig
import io.micrometer.jmx.{JmxConfig, JmxMeterRegistry}
import org.osgi.service.component.annotations._

@Component(immediate=true, service = Array(classOf[MeterRegistryFactory[_]]))
class JmxMeterRegistryFactory @Activate()
  extends MeterRegistryFactory[MxJmxConfig] {
  override val registryType: String = "jmx"

  override val supportedSettings: Set[String] = Set("domain", "step")

  /**
   * MxJmxConfig is mixed in last, so its domain() overrides the one in JmxConfig.
   */
  override def createConfig(map: Map[String, String]): MxJmxConfig = new MapBasedConfig(map) with DropwizardConfig with JmxConfig with MxJmxConfig

  override def createMeterRegistry(config: MxJmxConfig): MeterRegistry = new JmxMeterRegistry(config, Clock.SYSTEM)
}
