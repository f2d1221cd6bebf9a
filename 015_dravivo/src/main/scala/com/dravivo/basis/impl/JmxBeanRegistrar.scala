package com.dravivo.basis.impl

import com.dravivo.core.internal.ICore
import com.dravivo.external.connector.RequestHandlerStatistics

/**
  * Registers JMX beans.
  */
trait JmxBeanRegistrar {

  /**
    * Register the MXBeans
    *
    * @param core the core instance
    */
  def registerMXBeans(core: ICore): Unit

  /**
    * Register RequestHandlerStatistics by the name of request handler
    *
    * @param requestHandlerName the name of the request handler
    * @param statistics  the statistics bean of this request handler
    */
  def registerRequestHandlerStatisticsMBean(requestHandlerName: String, statistics: RequestHandlerStatistics.ReadOnly): Unit

  /**
    * Remove RequestHandlerStatistics from registrar by its name
    *
    * @param requestHandlerName the name of the request handler
    */
  def unregisterRequestHandlerStatisticsMBean(requestHandlerName: String): Unit
}
