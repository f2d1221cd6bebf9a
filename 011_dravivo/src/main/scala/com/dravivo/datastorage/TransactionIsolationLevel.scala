package com.dravivo.datastorage

sealed trait TransactionIsolationLevel

object TransactionIsolationLevel {
  /**
   * For reading a result in batches within one transaction.
   */
  case object Streaming extends TransactionIsolationLevel
}
