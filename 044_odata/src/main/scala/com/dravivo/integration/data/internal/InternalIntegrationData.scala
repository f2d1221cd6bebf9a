/*
 * Gives OData reading what it needs from the integration component: the component, an
 * IntegrationDataModel and a remote key mapping, with the core derived from the component.
 * IntegrationDataModel scans the modules' domain models and consumed OData service documents. It
 * builds one ODataEntity per entity whose source is a remote OData entity of a known service. Each
 * ODataEntity carries its service, its source, the remote names of its mapped attributes, and the
 * navigation properties of its remote associations. All maps are built once, when the model is
 * constructed.
 */
package com.dravivo.integration.data.internal

import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping
import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.integration.model.rest.{ModelConsumedODataService, ModelODataMappedValue, ModelODataRemoteAssociationSource, ModelODataRemoteEntitySource}
import com.dravivo.model.domainmodels.ModelDomainModel
import com.dravivo.model.projects.ModelModule

/** What reading from remote data sources needs of the integration component. */
trait InternalIntegrationData {
  def component: LocalComponent
  def model: IntegrationDataModel
  def remoteKeyMapping: RemoteKeyMapping

  /**
   * The core is taken from the component unless an implementation overrides it.
   */
  def core: InternalCore = component.core()
}

/** The entities whose objects come from consumed OData services, by their qualified names. */
class IntegrationDataModel(modules: Iterable[ModelModule]) {
  private val domainModels = modules.flatMap(_.documents[ModelDomainModel])
  /**
   * Keyed by qualified name; with toMap, a later service under the same name replaces an earlier
   * one.
   */
  private val services = modules.flatMap(_.documents[ModelConsumedODataService]).map(s => s.qualifiedName -> s).toMap
  /**
   * Each association with a remote OData source gives one entry per side, grouped by entity name.
   * For association A between parent P and child C this gives P -> (A, (parent navigation
   * property, C)) and C -> (A, (child navigation property, P)). Associations from other sources
   * give nothing.
   */
  private val associations = domainModels.flatMap(_.associations).flatMap(a => a.source.collect {
    case s: ModelODataRemoteAssociationSource =>
      Seq(a.parent.qualifiedName -> (a.qualifiedName, (s.remoteParentNavigationProperty, a.child.qualifiedName)),
        a.child.qualifiedName -> (a.qualifiedName, (s.remoteChildNavigationProperty, a.parent.qualifiedName)))
  }.getOrElse(Nil)).groupMap(_._1)(_._2)

  /**
   * An entity whose source document names no known service is left out. Attributes map local name
   * to remote name only when their value is OData-mapped. Associations with an empty navigation
   * property on this side are dropped, and the rest are keyed by association name.
   */
  val oDataEntitiesByEntityTypeName: Map[String, ODataEntity] = (for {
    entity <- domainModels.flatMap(_.entities)
    source <- entity.source.collect { case s: ModelODataRemoteEntitySource => s }
    service <- services.get(source.sourceDocument)
  } yield entity.qualifiedName -> ODataEntity(entity.qualifiedName, service, source,
    entity.attributes.collect { case a if a.value.isInstanceOf[ModelODataMappedValue] => a.name -> a.value.asInstanceOf[ModelODataMappedValue].remoteName }.toMap,
    associations.getOrElse(entity.qualifiedName, Nil).filter(_._2._1.nonEmpty).toMap)).toMap

  /**
   * Derived from the entity map, so it has exactly the same keys.
   */
  val oDataServicesByEntityTypeName: Map[String, ModelConsumedODataService] = oDataEntitiesByEntityTypeName.map { case (n, e) => n -> e.service }
}
