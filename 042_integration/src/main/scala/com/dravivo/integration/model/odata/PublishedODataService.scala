/*
 * Builds a published OData service from its stored model and indexes its entities, associations
 * and microflows by the names that requests use. The companion apply converts the enumerations
 * first, because entities and microflows are both built from that converted list, and each
 * microflow also gets the finished entities. The case class then builds maps on first use, keyed
 * by internal, exposed, entity-set and exposed association names. Every named getter goes through
 * one shared lookup that throws on an unknown key, and role checks use the model's allowed user
 * roles.
 */
package com.dravivo.integration.model.odata

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.model.internal.ProjectSecurity
import com.dravivo.integration.model.rest._
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.integration.util.RoleBasedAccessible
import com.dravivo.modelstorage.ComponentModelStore
import com.dravivo.systemwideinterfaces.DravivoException
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

object PublishedODataService {
  def apply(
             model: ModelPublishedODataService,
             core: InternalCore,
             store: ComponentModelStore,
             security: ProjectSecurity
           ): PublishedODataService = {

    // Enumerations come first, since DataEntity and PublishedODataMicroflow both take this
    // converted list.
    val enumerations = model.enumerations.map { PublishedODataEnumeration(_, model.namespace) }
    val dataEntities = model.resources.map { DataEntity(core, _, enumerations) }

    PublishedODataService(
      model,
      dataEntities,
      model.microflows.map { PublishedODataMicroflow(_, enumerations, dataEntities, core, store) },
      enumerations,
      security
    )
  }
}

case class PublishedODataService(
                                  model: ModelPublishedODataService,
                                  entities: IndexedSeq[DataEntity],
                                  microflows: IndexedSeq[PublishedODataMicroflow],
                                  enumerations: IndexedSeq[PublishedODataEnumeration],
                                  security: ProjectSecurity
                        ) extends RoleBasedAccessible {

  def name: String = model.name

  def roles: Iterable[String] = model.allowedUserRoles

  /**
   * Maps each association member to its declaring entity and to what associatedEntity resolves
   * against this service, either an IMetaObject or a DataEntity. The map is lazy so that this
   * service is fully constructed before it is passed in, and toMap keeps the last pair for a
   * repeated key.
   */
  lazy val entitiesByAssociation: Map[DataAssociation, (DataEntity, Either[IMetaObject, DataEntity])] =
    (for {
      entity <- entities.view
      member <- entity.members
      // Non-association members become null here and the guard below drops them.
      association = member match {
        case m: DataAssociation => m
        case _ => null
      }
      if association != null
    } yield {
      association -> (entity, association.associatedEntity(this))
    })
      .toMap

  lazy val microflowByExposedName: Map[String, PublishedODataMicroflow] = microflows.toBreakoutMap(m => {
    m.exposedName -> m
  })

  lazy val entitiesByEntityName: Map[String, DataEntity] = entities.toBreakoutMap(e => {
    e.internalName -> e
  })

  /**
   * The entity set name is the model's path, so requests naming a set resolve through this map.
   */
  lazy private val entitiesByEntitySetName: Map[String, DataEntity] = entities.toBreakoutMap(e => {
    e.model.path -> e
  })

  lazy private val entitiesByExposedName: Map[String, DataEntity] = entities.toBreakoutMap(e => {
    e.exposedName -> e
  })

  def getEntityByEntityName(internalName: String): DataEntity = {
    lookupKnownModelElement(internalName, entitiesByEntityName)
  }

  def getEntityByEntitySetName(entitySetName: String): DataEntity = {
    lookupKnownModelElement(entitySetName, entitiesByEntitySetName)
  }

  def getEntityByExposedName(exposedName: String): DataEntity = {
    lookupKnownModelElement(exposedName, entitiesByExposedName)
  }

  /**
   * Flattens the associations of all entities, in entity order, into one sequence.
   */
  lazy private val associations: IndexedSeq[DataAssociation] = {
    entities.flatMap(_.associations)
  }

  lazy private val associationsByExposedAssociationName: Map[String, DataAssociation] = associations.toBreakoutMap { a =>
    a.model.exposedAssociationName -> a
  }

  def getAssociationByExposedAssociationName(exposedAssociationName: String): DataAssociation = {
    lookupKnownModelElement(exposedAssociationName, associationsByExposedAssociationName)
  }

  /**
   * A missing key means the model is inconsistent, so this throws DravivoException naming the key
   * rather than returning an empty result.
   */
  private def lookupKnownModelElement[T](key: String, map: Map[String, T]): T = {
    // The throw is getOrElse's by-name default, so the exception is only built when the key is
    // absent.
    map.getOrElse(key, throw new DravivoException(s"The model appears to be invalid. Could not find '$key'."))
  }
}
