/*
 * Exposes request handler statistics over JMX by forwarding the request count and last request
 * date to the read-only statistics it wraps.
 */
package com.dravivo.jmx.statistics

import java.util.Date

import com.dravivo.external.connector.RequestHandlerStatistics

class RequestHandlerStatisticsMXBeanImpl(statistics: RequestHandlerStatistics.ReadOnly) extends RequestHandlerStatisticsMXBean {

  override def getCountOfRequests: Long = statistics.requestCount
  override def getLastRequestDate: Date = statistics.lastRequestDate

}
