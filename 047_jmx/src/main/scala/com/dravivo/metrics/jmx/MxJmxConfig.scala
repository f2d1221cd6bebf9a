/*
 * Reads the JMX domain from the "domain" setting, using JmxConfig's default when it is missing.
 */
package com.dravivo.metrics.jmx

import io.micrometer.core.instrument.config.validate.PropertyValidator
import io.micrometer.jmx.JmxConfig

trait MxJmxConfig extends JmxConfig {
  override def domain(): String = PropertyValidator.getString(this, "domain").orElse(super.domain())
}
