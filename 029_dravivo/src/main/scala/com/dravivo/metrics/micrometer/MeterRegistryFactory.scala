package com.dravivo.metrics.micrometer

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.config.MeterRegistryConfig

import scala.collection.immutable.Map

trait MeterRegistryFactory[A <: MeterRegistryConfig] {
  def registryType: String

  /** Keys are formatted <registryType>.<not-null>.<not-null>...
    * @return
    *   Set of allowed keys or null if no restrictions are given/desired.
    */
  def supportedSettings: Set[String]

  protected def createConfig(map: Map[String, String]): A

  protected def createMeterRegistry(config: A): MeterRegistry

  /**
   * Final, so every registry is built from a config made by createConfig.
   */
  final def createMeterRegistry(map: Map[String, String]): MeterRegistry =
    createMeterRegistry(createConfig(map))
}

object MeterRegistryFactory {

  /**
   * Keys missing from the map yield null, which MeterRegistryConfig treats as using the default
   * value.
   */
  abstract class MapBasedConfig(config: Map[String, String]) extends MeterRegistryConfig {

    // Keys arrive with the registry prefix and a dot in front; the map holds them without.
    override def get(key: String): String = config.get(key.substring(prefix().length + 1)).orNull
  }
}
