/*
 * Counts OData publish activity as tagged metric counters: object counts per entity, invocation
 * counts per published microflow, and create, update and delete counts per entity. The first two
 * sets are built lazily from the model's published services the first time a mixing class records
 * one. Operation counters are created on demand through a cache keyed by entity id and operation.
 * Each counter comes from createCounter, which tags it with the upper-cased id.
 */
package com.dravivo.integration.odata.publish

import java.util.{Locale, UUID}

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.odata.publish.ODataPublishMetrics._
import com.dravivo.metrics.{Counter, InternalMetrics}

object ODataPublishMetrics {
  /**
   * Each operation carries the metric name its counter is registered under, and the sealed
   * hierarchy limits cache keys to the three cases below.
   */
  sealed abstract class Operation(val metricName: String)
  case object Created extends Operation("mx.odata.publish.created")
  case object Updated extends Operation("mx.odata.publish.updated")
  case object Deleted extends Operation("mx.odata.publish.deleted")

  val objectsMetric = "mx.odata.publish.objects"
  val actionsMetric = "mx.odata.publish.actions"
}

trait ODataPublishMetrics {
  private type CacheKey = (UUID, Operation)

  protected def integration: InternalIntegration

  /**
   * Built once, on first use, from the entities of every published service; if an entity id
   * appears in several services, toMap keeps a single counter for it.
   */
  private lazy val entityCounters: Map[UUID, Counter] =
    integration.model.publishedODataServicesByPath.values
      .flatMap(_.entities)
      .map(_.metaObject.getModelGUID)
      .map(id => id -> createCounter(objectsMetric, "entity", id))
      .toMap

  private lazy val microflowCounters: Map[UUID, Counter] =
    integration.model.publishedODataServicesByPath.values
      .flatMap(_.microflows)
      .map(_.model.id)
      .map(id => id -> createCounter(actionsMetric, "action", id))
      .toMap

  /**
   * Creates a counter the first time an entity and operation pair is requested and returns that
   * same counter afterwards, so entities need not be listed in advance.
   */
  private lazy val operationsByEntity: LoadingCache[CacheKey, Counter] = {
    val loader = new CacheLoader[CacheKey, Counter] {
      override def load(key: CacheKey): Counter = key match {
        case (entityId, operation) =>
          createCounter(operation.metricName, "entity", entityId)
      }
    }

    CacheBuilder.newBuilder.build[CacheKey, Counter](loader)
  }

  private def createCounter(name: String, tagName: String, id: UUID): Counter =
    integration.metrics.createCounter(name, InternalMetrics.NameCheck.internalPrefixCheck)
      .withTag(tagName, id.toString.toUpperCase(Locale.ROOT))
      .build()

  def onObjectOperation(entityId: UUID, op: Operation): Unit =
    operationsByEntity.get(entityId -> op).increment()

  /**
   * Map apply throws NoSuchElementException for an id not among the published entities; microflow
   * ids below behave the same way.
   */
  def onObjectPublished(entityId: UUID): Unit =
    entityCounters(entityId).increment()

  def onPublishedMicroflowInvoked(publishedMicroflowId: UUID): Unit =
    microflowCounters(publishedMicroflowId).increment()

}
