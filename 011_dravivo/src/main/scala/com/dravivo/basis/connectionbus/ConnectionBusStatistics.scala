/*
 * Counters for select, insert, update, delete and transaction events, split into a read-only trait
 * of Long totals and a trait of matching increment methods.
 */
package com.dravivo.basis.connectionbus

object ConnectionBusStatistics {
  /**
   * The alias lets callers write ConnectionBusStatistics.ReadOnly for the read-only view.
   */
  type ReadOnly = ConnectionBusReadOnlyStatistics
}

trait ConnectionBusReadOnlyStatistics {
  def selectCount: Long

  def insertCount: Long

  def updateCount: Long

  def deleteCount: Long

  def transactionCount: Long
}

trait ConnectionBusStatistics {
  def incrementSelects(): Unit

  def incrementInserts(): Unit

  def incrementUpdates(): Unit

  def incrementDeletes(): Unit

  def incrementTransactions(): Unit
}
