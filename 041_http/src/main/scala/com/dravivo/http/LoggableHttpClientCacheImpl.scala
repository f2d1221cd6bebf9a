/*
 * Hands out one logging client per key and evicts idle clients lazily, only while serving a
 * lookup.
 */
package com.dravivo.http

import com.dravivo.logging.ILogNode

import scala.collection.mutable

/** One client per key; a client not asked for during cleanupAfter milliseconds is closed and dropped. */
class LoggableHttpClientCacheImpl(builder: HttpClientBuilder, cleanupAfter: Long, logNode: ILogNode) extends LoggableHttpClientCache {
  private val clients = mutable.Map.empty[HttpClientKey, (LoggableHttpClient, Long)]

  /**
   * Synchronized, so that the sweep, the lookup and the insert form one step per cache.
   */
  def get(key: HttpClientKey): LoggableHttpClient = synchronized {
    val now = System.currentTimeMillis()
    // An entry idle for cleanupAfter ms or more is closed and removed. The requested key is kept
    // even when it is stale, so its client is reused rather than rebuilt.
    clients.filterInPlace { case (k, (client, lastUsed)) =>
      val keep = k == key || now - lastUsed < cleanupAfter
      if (!keep) client.close()
      keep
    }
    val (host, timeout, proxy, sslContext) = key
    val client = clients.get(key).map(_._1).getOrElse {
      logNode.debug(s"Creating HTTP client for host '$host'")
      new LoggableHttpClient(logNode, builder.build(timeout, proxy, sslContext))
    }
    // Storing the current time restarts the idle clock of a reused client.
    clients(key) = (client, now)
    client
  }
}
