/*
 * Process-wide counters of entities created, updated and deleted; AtomicLong lets concurrent
 * threads increment them without locks.
 */
package com.dravivo.databroker

import java.util.concurrent.atomic.AtomicLong

object DataBrokerStatistics {
  val entitiesCreated = new AtomicLong
  val entitiesUpdated = new AtomicLong
  val entitiesDeleted = new AtomicLong

  def getEntitiesCreatedCount: Long = entitiesCreated.get
  def getEntitiesUpdatedCount: Long = entitiesUpdated.get
  def getEntitiesDeletedCount: Long = entitiesDeleted.get
}
