/*
 * Read-only thread-pool settings and counts, with only the stop timeout typed as Long.
 */
package com.dravivo.m2ee.appcontainer.jmx.statistics

trait JettyThreadPoolMXBean {
  def getIdleTimeout: Int
  def getQueueSize: Int
  def getMaxThreads: Int
  def getMinThreads: Int
  def getThreadsPriority: Int
  def getStopTimeout: Long
  def getThreads: Int
  def getIdleThreads: Int
}
