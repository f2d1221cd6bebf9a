package com.dravivo.jmx.statistics

/**
  *
  * MBean that exposes statistical information about the data storage.
  */
trait DataStorageMXBean {

  def getSelects: Long

  def getInserts: Long

  def getUpdates: Long

  def getDeletes: Long

  def getTransactions: Long

}
