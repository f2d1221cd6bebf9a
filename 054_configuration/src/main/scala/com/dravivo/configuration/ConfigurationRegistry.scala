package com.dravivo.configuration

import java.io.File
import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList}

import com.dravivo.logging.ILogNode
import org.osgi.service.component.annotations.{Component, Reference, ReferenceCardinality, ReferencePolicy}

import scala.jdk.CollectionConverters._

/** Knows every setting name and hands configuration updates to the registered `Configuration`s. */
@Component(service = Array(classOf[ConfigurationRegistry]))
class ConfigurationRegistry {
  private val configurations = new CopyOnWriteArrayList[Configuration]()
  private val paramNames = ConcurrentHashMap.newKeySet[String]()
  @volatile private var current: Map[String, AnyRef] = Map.empty

  @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeConfiguration")
  def addConfiguration(configuration: Configuration): Unit = {
    configurations.add(configuration)
    configuration.applyConfig(current)
  }

  def removeConfiguration(configuration: Configuration): Unit =
    configurations.remove(configuration)

  /** Names of settings that a component reads itself, outside a `Configuration`. */
  def registerConfigurationParams(names: Set[String]): Unit = paramNames.addAll(names.asJava)

  def containsConfigurationParam(name: String): Boolean =
    paramNames.contains(name) || configurations.asScala.exists(c => c.registeredParameters.synchronized(c.registeredParameters.contains(name)))

  def handleUpdateConfig(config: Map[String, AnyRef]): Unit = {
    current = current ++ config
    configurations.asScala.foreach(_.applyConfig(config))
  }

  /** Called at start, once the configuration is in place: logs the settings that may be logged. */
  def handleInitConfig(basePath: File, logger: ILogNode): Unit =
    for {
      c <- configurations.asScala
      p <- c.registeredParameters.synchronized(c.registeredParameters.values.toList)
      if ConfigurationRegistry.ConfigLoggingAllowList(p.name)
    } logger.debug(s"Configuration setting ${p.name} = ${p.value}")
}

object ConfigurationRegistry {
  /** Settings whose values may be written to the log; the others may hold secrets. */
  val ConfigLoggingAllowList: Set[String] = Set(
    "DTAPMode", "RuntimePath", "MxClientSystemPath", "BasePath", "PublicWebrootPath", "ImagePath", "ResourcesPath",
    "TempPath", "ApplicationRootUrl", "SessionTimeout", "ClusterManagerActionInterval", "EnableKeepAlive",
    "ScheduledEventExecution", "MyScheduledEvents", "com.dravivo.core.StorageService", "com.dravivo.core.isClusterSlave")
}
