/*
 * Read-only JMX contract exposing counts of entities created, updated and deleted.
 */
package com.dravivo.jmx.statistics

trait DataBrokerMXBean {

  def getEntitiesCreatedCount: Long
  def getEntitiesUpdatedCount: Long
  def getEntitiesDeletedCount: Long

}
