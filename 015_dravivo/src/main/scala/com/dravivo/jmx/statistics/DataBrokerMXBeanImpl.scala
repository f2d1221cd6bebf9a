/*
 * Exposes the data broker counters over JMX by reading them from DataBrokerStatistics on each
 * attribute access, so every read returns the current value.
 */
package com.dravivo.jmx.statistics

import com.dravivo.databroker.DataBrokerStatistics

class DataBrokerMXBeanImpl extends DataBrokerMXBean {

  override def getEntitiesCreatedCount: Long = DataBrokerStatistics.getEntitiesCreatedCount
  override def getEntitiesUpdatedCount: Long = DataBrokerStatistics.getEntitiesUpdatedCount
  override def getEntitiesDeletedCount: Long = DataBrokerStatistics.getEntitiesDeletedCount

}
