/*
 * Adapts Jetty connectors and an optional statistics handler to JettyMXBean, yielding zero when
 * either is absent.
 */
package com.dravivo.m2ee.appcontainer.jmx.statistics

import org.eclipse.jetty.server.Connector
import org.eclipse.jetty.server.handler.StatisticsHandler

class Jetty(connectors: Seq[Connector], statisticsHandler: Option[StatisticsHandler]) extends JettyMXBean {
  override def getRequestsActiveMax = statisticsHandler.fold(0)(_.getRequestsActiveMax)

  override def getConnectedEndPoints = connectors.foldLeft[Int](0)((x: Int, connector: Connector) => {
    x + connector.getConnectedEndPoints.size()
  })

  /**
   * Only the first connector's idle timeout is reported; any others are ignored.
   */
  override def getIdleTimeout = connectors.headOption.fold(0L)(_.getIdleTimeout)
}
