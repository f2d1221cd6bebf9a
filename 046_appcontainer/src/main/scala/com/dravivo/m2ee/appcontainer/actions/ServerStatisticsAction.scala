/*
 * Builds the admin reply for the "server_statistics" action from two statistics beans: execute
 * gathers a "threadpool" object from the thread-pool bean and a "jetty" object from the Jetty bean
 * and returns both in one JSON object. Several values appear twice under different keys, and
 * timeouts are also given divided by 1000.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.m2ee.api.AdminAction
import com.dravivo.m2ee.appcontainer.jmx.statistics.{JettyMXBean, JettyThreadPoolMXBean}
import org.json.JSONObject

/**
  * The server statistics action returns threadpool and jetty statistics to the runtime
  */
class ServerStatisticsAction(jetty: JettyMXBean, jettyThreadPool: JettyThreadPoolMXBean) extends AdminAction("server_statistics") {
  override def execute(params: JSONObject): JSONObject = {
    val feedBack: JSONObject = new JSONObject
    feedBack.put("threadpool", createThreadPoolStats)
    feedBack.put("jetty", createJettyStats)
    feedBack
  }

  private def createThreadPoolStats: JSONObject = {
    val idleTimeout = jettyThreadPool.getIdleTimeout
    val queueSize = jettyThreadPool.getQueueSize
    val stopTimeout = jettyThreadPool.getStopTimeout
    val threadPoolStats = new JSONObject
    threadPoolStats.put("idle_timeout", idleTimeout)
    // Integer division truncates, so an idle timeout of 60500 gives 60 here.
    threadPoolStats.put("max_idle_time_s", idleTimeout / 1000)
    threadPoolStats.put("queue_size", queueSize)
    // queue_size and max_queued hold the same value, read once from the bean.
    threadPoolStats.put("max_queued", queueSize)
    threadPoolStats.put("max_threads", jettyThreadPool.getMaxThreads)
    threadPoolStats.put("min_threads", jettyThreadPool.getMinThreads)
    threadPoolStats.put("threads_priority", jettyThreadPool.getThreadsPriority)
    threadPoolStats.put("stop_timeout", stopTimeout)
    threadPoolStats.put("max_stop_time_s", stopTimeout / 1000)
    threadPoolStats.put("threads", jettyThreadPool.getThreads)
    threadPoolStats.put("idle_threads", jettyThreadPool.getIdleThreads)
    threadPoolStats
  }

  private def createJettyStats: JSONObject = {
    val requestsActiveMax: Int = jetty.getRequestsActiveMax
    val connectedEndPoints: Int = jetty.getConnectedEndPoints
    val idleTimeout: Long = jetty.getIdleTimeout
    val jettyStats: JSONObject = new JSONObject
    jettyStats.put("requests_active_max", requestsActiveMax)
    // max_connections repeats requests_active_max, and current_connections repeats
    // connected_end_points, so both key sets always match.
    jettyStats.put("max_connections", requestsActiveMax)
    jettyStats.put("connected_end_points", connectedEndPoints)
    jettyStats.put("current_connections", connectedEndPoints)
    jettyStats.put("idle_timeout", idleTimeout)
    // Long division: 30000 gives 30, and anything under 1000 gives 0.
    jettyStats.put("max_idle_time_s", idleTimeout / 1000)
    jettyStats
  }
}
