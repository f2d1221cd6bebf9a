/*
 * Read-only Jetty connection statistics exposed as an MXBean.
 */
package com.dravivo.m2ee.appcontainer.jmx.statistics

trait JettyMXBean {
  def getRequestsActiveMax: Int
  def getConnectedEndPoints: Int
  def getIdleTimeout: Long
}
