/*
 * Fills every lookup of the integration model eagerly, at construction, from the modules of a
 * component model store. Documents are filtered by type and then keyed by qualified name, path or
 * version. Each OData service is also wrapped, together with the core, the store and the project
 * security, into a published service. These are plain vals evaluated in declaration order, so each
 * one may only rely on values declared above it.
 */
package com.dravivo.integration.model.internal

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelConsumedRestService
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.integration.model.rest.ModelRestOperation
import com.dravivo.integration.model.webservices.ModelImportedWebService
import com.dravivo.integration.model.webservices.ModelPublishedServiceBase
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.integration.model.xmlschemas.ModelXmlSchema
import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaEntry
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.model.projects.ModelModule
import com.dravivo.model.security.ModelProjectSecurity
import com.dravivo.modelstorage.ComponentModelStore

class IntegrationModelImpl(
  core: InternalCore,
  store: ComponentModelStore,
  modelSecurity: ModelProjectSecurity
) extends IntegrationModel {
  /**
   * Declared first because later vals reach allDocuments, and its lazy evaluation reads modules.
   */
  override val modules: Iterable[ModelModule] = store.modules

  /**
   * A def, so it filters again on each call; here it is read only while publishedVersionsByService
   * is built.
   */
  private def publishedServices: Vector[ModelPublishedServiceBase] =
    documents[ModelPublishedServiceBase]

  private def xmlSchemas: Map[String, ModelXmlSchema] = documentNames[ModelXmlSchema]

  override val xmlSchemaEntries: Map[String, IndexedSeq[ModelXmlSchemaEntry]] =
    xmlSchemas.map { case (id, schema) => id -> schema.entries }

  override val importMappings: Map[String, ModelImportMapping] =
    documentNames[ModelImportMapping]
  override val exportMappings: Map[String, ModelExportMapping] =
    documentNames[ModelExportMapping]

  /**
   * Must come before publishedODataServicesByPath, which passes it along; declared later, it would
   * still be null at that point.
   */
  val security: ProjectSecurity = new ProjectSecurity(modelSecurity)

  override val consumedWebServices: Map[String, ModelImportedWebService] =
    documentNames[ModelImportedWebService]

  override val restServices: Vector[ModelPublishedRestService] =
    documents[ModelPublishedRestService]

  /**
   * distinct removes repeated handler names and keeps the order in which they first appear.
   */
  override val restServiceHandlerNames: Vector[HandlerName] =
    restServices.map { s =>
      HandlerName.create(s.path)
    }.distinct

  override val oDataServicesByPath: Map[String, ModelPublishedODataService] =
    documents[ModelPublishedODataService].toBreakoutMap { s =>
      s.path -> s
    }

  override val publishedODataServicesByPath: Map[String, PublishedODataService] =
    oDataServicesByPath.map {
      case (path, model) => path -> PublishedODataService(model, core, store, security)
    }

  /**
   * Example: a service named Orders with versions 1 and 2 yields Orders -> (1 -> first version, 2
   * -> second version).
   */
  override val publishedVersionsByService: Map[String, Map[Int, ModelVersionedService]] =
    publishedServices.map { s => s.name -> s.versionedServices }
      .toBreakoutMap {
        case (name, versionedServices) =>
          name -> versionedServices.toBreakoutMap(s => s.versionNumber -> s)
      }

  private val consumedRestServices: Map[String, ModelConsumedRestService] =
    documentNames[ModelConsumedRestService]
  override val consumedRestOperations: Map[String, ModelRestOperation] =
    // Example: service Mod.Api with operation get gives the key Mod.Api.get. Because the result is
    // a Map, a later equal key replaces an earlier one.
    consumedRestServices.flatMap {
      case (qualifiedName, service) =>
        service.operations.map { operation =>
          s"$qualifiedName.${operation.name}" -> operation
        }
    }
}
