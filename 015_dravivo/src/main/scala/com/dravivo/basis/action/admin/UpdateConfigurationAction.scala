/*
 * Admin action "update_configuration" that turns its JSON parameters into a map and applies that
 * map as configuration. updateConfiguration logs the allow-listed settings and warns about each
 * key the registry does not know. It then writes the map into the runtime configuration, hands it
 * to the registry and publishes a config-updated event, in that order. Unknown keys only cause
 * warnings; they are applied like the rest.
 */
package com.dravivo.basis.action.admin

import java.util

import scala.jdk.CollectionConverters._

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.conf.JSONConverter
import com.dravivo.basis.event.EventConstants
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject

/**
  * Receives a new configuration.
  *
  * The command is called with:
  *   - action: update_configuration
  */
class UpdateConfigurationAction(runtime: MxRuntime, configRegistry: ConfigurationRegistry) extends AdminAction("update_configuration") {

  /**
   * Because this is a def rather than a val, each use fetches the "Configuration" logger from the
   * runtime again.
   */
  private implicit def logger: ILogNode = runtime.getLogger("Configuration")

  override def execute(params: JSONObject): JSONObject = {
    logger.info("Updating configuration...")
    val config: Map[String, AnyRef] = JSONConverter.convertToMap(params)
    updateConfiguration(config)
  }

  def updateConfiguration(config: Map[String, AnyRef]): JSONObject = {
    // only settings on the logging allow list are written to the log
    val loggedConfig = config.view.filterKeys(ConfigurationRegistry.ConfigLoggingAllowList).map({ case (k, v) => s"$k=$v" }).mkString(", ")
    logger.info(s"updateConfiguration: $loggedConfig")

    // This check only logs and never throws, so unknown keys still reach the steps below.
    checkConfig(config)

    runtime.getConfiguration.updateConfiguration(new util.HashMap[String, AnyRef](config.asJava), true)
    configRegistry.handleUpdateConfig(config)
    // The event carries its own java.util.HashMap copy of the settings, separate from the map
    // given to the runtime configuration.
    runtime.sendEvent(EventConstants.ConfigUpdatedTopic, EventConstants.Config -> new util.HashMap[String, AnyRef](config.asJava))
    logger.info(s"Configuration updated.")
    JSON.Object.empty
  }

  private def checkConfig(config: Map[String, AnyRef]): Unit = {
    // report about unknown settings
    val unknownConfig = filterUnknown(config)
    if (unknownConfig.nonEmpty) {
      logger.warn("Found unknown configuration settings. This is either due to misconfiguration or the module responsible for the setting did not come online.")
      unknownConfig.foreach {
        case (name, _) =>
          logger.warn(s"Unknown configuration setting '$name'")
      }
    }
  }

  private def filterUnknown(config: Map[String, AnyRef]): Map[String, AnyRef] = {
    config.filterNot {
      case (name, _) => configRegistry.containsConfigurationParam(name)
    }
  }
}
