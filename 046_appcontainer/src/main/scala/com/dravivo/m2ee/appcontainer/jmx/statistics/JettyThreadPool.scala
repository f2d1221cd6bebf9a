/*
 * Forwards every JettyThreadPoolMXBean getter directly to the wrapped QueuedThreadPool without
 * caching anything. Each read therefore reflects the pool's live state at the moment of the call.
 */
package com.dravivo.m2ee.appcontainer.jmx.statistics

import org.eclipse.jetty.util.thread.QueuedThreadPool

class JettyThreadPool(threadPool: QueuedThreadPool) extends JettyThreadPoolMXBean {
  override def getIdleTimeout = threadPool.getIdleTimeout
  override def getQueueSize = threadPool.getQueueSize
  override def getMaxThreads = threadPool.getMaxThreads
  override def getMinThreads = threadPool.getMinThreads
  override def getThreadsPriority = threadPool.getThreadsPriority
  override def getStopTimeout = threadPool.getStopTimeout
  override def getThreads = threadPool.getThreads
  override def getIdleThreads = threadPool.getIdleThreads
}
