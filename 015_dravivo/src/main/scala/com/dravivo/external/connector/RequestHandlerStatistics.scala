/*
 * Counts requests for one named handler. Each incrementRequests call bumps two shared metric
 * counters tagged with the XAS id, one named after the handler and one tagged with its name. It
 * also bumps a local count and a last-request time, read through ReadOnly.
 */
package com.dravivo.external.connector

import java.util.Date
import java.util.concurrent.atomic.AtomicLong

import com.dravivo.external.connector.RequestHandlerStatistics.ReadOnly
import com.dravivo.metrics.{Counter, InternalMetrics}

class RequestHandlerStatistics(name: String, metrics: InternalMetrics, xasId: String) extends ReadOnly {

  /**
   * For example 'Rest/Shop/' becomes 'rest/shop' and then 'rest_shop': it is lowercased, one
   * trailing slash is dropped, and every character outside a-z, 0-9 and '.' is replaced by '_'.
   */
  private[this] val sanitizedName = name.toLowerCase(java.util.Locale.ROOT).replaceAll("/$", "").replaceAll("[^a-z0-9.]", "_");

  // older counter, named per handler
  private val oldGlobalCounter: Counter =
    metrics.createCounter("mx.runtime.stats.requests." + sanitizedName, InternalMetrics.NameCheck.internalPrefixCheck)
      .withTag("XASId", xasId)
      .build()

  private val globalCounter: Counter =
    metrics.createCounter("mx.runtime.stats.handler.requests", InternalMetrics.NameCheck.internalPrefixCheck)
      .withTag("name", name)
      .withTag("XASId", xasId)
      .build()

  private val localCounter = new AtomicLong(0L)
  private var localLastRequestDate = new Date()

  def incrementRequests(): Unit = {
    oldGlobalCounter.increment()
    globalCounter.increment()
    localCounter.getAndIncrement
    // no guarantee of ordering, but eventual consistency is ok
    localLastRequestDate = new Date()
  }

  override def requestCount: Long = localCounter.get()
  override def lastRequestDate: Date = localLastRequestDate
}

object RequestHandlerStatistics {

  trait ReadOnly {
    def requestCount: Long
    def lastRequestDate: Date
  }
}
