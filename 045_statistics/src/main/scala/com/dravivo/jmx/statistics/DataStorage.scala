/*
 * Exposes connection-bus select, insert, update, delete and transaction counters through a JMX
 * bean; each getter reads the read-only statistics live, with no caching.
 */
package com.dravivo.jmx.statistics
import com.dravivo.basis.connectionbus.ConnectionBusStatistics

class DataStorage(statistics: ConnectionBusStatistics.ReadOnly) extends DataStorageMXBean {
  override def getSelects: Long = statistics.selectCount
  override def getInserts: Long = statistics.insertCount
  override def getUpdates: Long = statistics.updateCount
  override def getDeletes: Long = statistics.deleteCount
  override def getTransactions: Long = statistics.transactionCount
}
