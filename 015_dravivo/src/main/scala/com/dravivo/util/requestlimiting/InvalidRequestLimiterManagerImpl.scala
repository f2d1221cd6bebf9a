/*
 * Keeps one invalid-request limiter per client id in a concurrent map, creating it on the first
 * reported invalid request with the anonymous or non-anonymous settings, and removes limiters that
 * report themselves outdated. Reporting does nothing while the configuration is disabled.
 */
package com.dravivo.util.requestlimiting

import com.dravivo.logging.ILogManager
import com.dravivo.util.requestlimiting.InvalidRequestLimiterManagerImpl.LogNode
import com.dravivo.util.InvalidRequestLimiterManager
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import java.time.Clock
import scala.collection.concurrent.TrieMap

@Component(
  service = Array(classOf[InvalidRequestLimiterManager])
)
class InvalidRequestLimiterManagerImpl(logManager: ILogManager, configuration: Configuration, clock: Clock)
    extends InvalidRequestLimiterManager {

  /**
   * Entry point for the OSGi runtime, which injects both references; it fixes the clock to system
   * UTC.
   */
  @Activate
  def this(@Reference logManager: ILogManager, @Reference configuration: Configuration) = {
    this(logManager, configuration, Clock.systemUTC())
  }

  private val logger = logManager.getLogNode(LogNode)
  private[requestlimiting] val items: TrieMap[String, InvalidRequestLimiterImpl] =
    TrieMap.empty[String, InvalidRequestLimiterImpl]

  /**
   * Only looks up and never creates a limiter.
   */
  override def get(id: String): Option[InvalidRequestLimiterImpl] = {
    items.get(id)
  }

  override def cleanUpOutdatedLimiters(): Unit = {
    val outdatedKeys = items.collect { case (id, limiter) if limiter.isOutdated => id }

    outdatedKeys.foreach(items.remove)
  }

  override def invalidRequest(id: String, anonymous: Boolean): Unit = {
    getOrCreate(id, anonymous).foreach(_.invalidRequest())
  }

  private[requestlimiting] def getOrCreate(id: String, anonymous: Boolean): Option[InvalidRequestLimiterImpl] = {
    Option.when(configuration.enabled) {
      // The flag only matters when the limiter is created; later calls for the same id keep its
      // first settings.
      val config = if (anonymous) configuration.anonymous else configuration.nonAnonymous
      items.getOrElseUpdate(id, InvalidRequestLimiterImpl(logger, id, config, clock))
    }
  }

}

object InvalidRequestLimiterManagerImpl {
  val LogNode = "InvalidRequestLimiter"
}
