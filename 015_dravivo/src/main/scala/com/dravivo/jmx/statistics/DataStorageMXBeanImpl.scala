/*
 * Adapts connection bus statistics to the storage JMX interface; each getter forwards to the
 * injected read-only statistics, so readings reflect current counts.
 */
package com.dravivo.jmx.statistics

import com.dravivo.basis.connectionbus.ConnectionBusReadOnlyStatistics

class DataStorageMXBeanImpl(statistics: ConnectionBusReadOnlyStatistics) extends DataStorageMXBean {

  override def getSelects: Long = statistics.selectCount
  override def getInserts: Long = statistics.insertCount
  override def getUpdates: Long = statistics.updateCount
  override def getDeletes: Long = statistics.deleteCount
  override def getTransactions: Long = statistics.transactionCount

}
