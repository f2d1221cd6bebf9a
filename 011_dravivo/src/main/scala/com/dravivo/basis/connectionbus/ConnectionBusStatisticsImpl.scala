/*
 * Keeps five running counters that the write interface raises and the read-only interface reports.
 * It is registered as an OSGi component under both interfaces, so the same object serves both.
 */
package com.dravivo.basis.connectionbus

import org.osgi.service.component.annotations.Component

import java.util.concurrent.atomic.AtomicLong

/**
 * The counts of the connection bus's requests, read by the runtime_statistics action and the JMX beans.
 */
@Component(service = Array(classOf[ConnectionBusStatistics], classOf[ConnectionBusReadOnlyStatistics]))
class ConnectionBusStatisticsImpl extends ConnectionBusStatistics with ConnectionBusReadOnlyStatistics {
  /**
   * Scala evaluates the right side once for each name, so each counter is its own AtomicLong
   * starting at zero, and increments need no lock.
   */
  private val selects, inserts, updates, deletes, transactions = new AtomicLong()

  override def incrementSelects(): Unit = selects.incrementAndGet()
  override def incrementInserts(): Unit = inserts.incrementAndGet()
  override def incrementUpdates(): Unit = updates.incrementAndGet()
  override def incrementDeletes(): Unit = deletes.incrementAndGet()
  override def incrementTransactions(): Unit = transactions.incrementAndGet()

  /**
   * Reads return the current value without resetting it.
   */
  override def selectCount: Long = selects.get
  override def insertCount: Long = inserts.get
  override def updateCount: Long = updates.get
  override def deleteCount: Long = deletes.get
  override def transactionCount: Long = transactions.get
}
