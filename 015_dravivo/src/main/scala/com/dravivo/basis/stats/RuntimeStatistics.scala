/*
 * Keeps three session-count gauges under the "mx.runtime.stats.sessions" prefix and exposes their
 * readings through the ReadOnly trait. Activation registers a monitoring action with the app
 * container, passing this instance and the connection bus statistics. The gauges are lazy vals, so
 * each is built on first use. That first use comes from a ReadOnly getter or from handleEvent on
 * the model-loaded topic. Each gauge's time-to-live comes from RuntimeStatisticsConfiguration.
 */
package com.dravivo.basis.stats

import com.dravivo.basis.action.admin.RuntimeStatisticsAction
import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.basis.connectionbus.ConnectionBusReadOnlyStatistics
import com.dravivo.m2ee.api.IAppContainer
import com.dravivo.metrics.InternalMetrics.NameCheck.internalPrefixCheck
import com.dravivo.metrics.{AutoGauge, InternalMetrics}
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

/**
 * The event.topics property subscribes handleEvent to the model-loaded topic, and immediate = true
 * activates the component without waiting for a consumer.
 */
@Component(
  immediate = true,
  service = Array(classOf[RuntimeStatistics], classOf[EventHandler]),
  property = Array(
    "event.topics:String=com/dravivo/events/model/loaded"
  )
)
class RuntimeStatistics @Activate() (
  @Reference connectionBusStatistics: ConnectionBusReadOnlyStatistics,
  @Reference metrics:                 InternalMetrics,
  @Reference appContainer:            IAppContainer,
  @Reference runtime:                 MxRuntime,
  @Reference core:                    InternalCore,
  @Reference config:                  RuntimeStatisticsConfiguration)
    extends RuntimeStatistics.ReadOnly
    with EventHandler {

  import RuntimeStatistics._

  // This runs in the constructor, so the monitoring action is registered before any gauge has been
  // built.
  appContainer.registerMonitoringAction(new RuntimeStatisticsAction(runtime, this, connectionBusStatistics))

  private lazy val gaugeNamedUsers = metrics.createGauge(
    name = s"$Prefix.named_users",
    value = core.getNamedUserCount,
    ttl = Some(config.timeToLive)
  ).build()

  private lazy val gaugeNamedUserSessions = metrics.createGauge(
    name = s"$Prefix.named_user_sessions",
    value = core.getConcurrentUserCount(false),
    ttl = Some(config.timeToLive)
  ).build()

  private lazy val gaugeAnonymousSessions = metrics.createGauge(
    name = s"$Prefix.anonymous_sessions",
    value = core.getConcurrentUserCount(true),
    ttl = Some(config.timeToLive)
  ).build()

  /**
   * If a getter is called before the model-loaded event arrives, that gauge is built at that
   * moment, and its ttl is read from config then.
   */
  override def namedUsers: Double = gaugeNamedUsers.get()

  override def namedUserSessions: Double = gaugeNamedUserSessions.get()

  override def anonymousSessions: Double = gaugeAnonymousSessions.get()

  override def handleEvent(event: Event): Unit = { // Forces the lazy gauges to be created
    gaugeNamedUsers
    gaugeNamedUserSessions
    gaugeAnonymousSessions
  }
}

object RuntimeStatistics {
  private val Prefix = "mx.runtime.stats.sessions"

  trait ReadOnly {
    def namedUsers: Double

    def namedUserSessions: Double

    def anonymousSessions: Double
  }
}
