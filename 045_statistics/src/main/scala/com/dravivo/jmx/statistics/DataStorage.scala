package com.dravivo.jmx.statistics
import com.dravivo.basis.connectionbus.ConnectionBusStatistics

/**
 * Each getter reads the counter live on every call; nothing is cached here.
 */
class DataStorage(statistics: ConnectionBusStatistics) extends DataStorageMXBean {
  override def getSelects: Long = statistics.getSelectCount()
  override def getInserts: Long = statistics.getInsertCount()
  override def getUpdates: Long = statistics.getUpdateCount()
  override def getDeletes: Long = statistics.getDeleteCount()
  override def getTransactions: Long = statistics.getTransactionCount()
}
