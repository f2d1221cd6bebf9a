/*
 * Provides a read-only index over the documents of a set of modules. Every document is collected
 * once into allDocuments, then filtered by runtime type through documents and keyed by qualified
 * name through documentNames. The abstract maps and vectors are lookups that an implementation
 * fills, keyed by name, path or version.
 */
package com.dravivo.integration.model.internal

import scala.collection.immutable.Vector

import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.integration.model.rest.ModelRestOperation
import com.dravivo.integration.model.webservices.ModelImportedWebService
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaEntry
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.model.projects.ModelDocument
import com.dravivo.model.projects.ModelModule

trait IntegrationModel {
  val modules: Iterable[ModelModule]
  /**
   * Flattened on first access and then cached, so modules must already be assigned when this is
   * first read.
   */
  lazy val allDocuments: Vector[ModelDocument] =
    modules.view.flatMap(_.allDocuments()).toVector
  // Keeps only the documents whose runtime type matches T
  def documents[T <: ModelDocument](implicit m: Manifest[T]): Vector[T] =
    allDocuments.collect { case t: T => t }
  /**
   * Keys each document of type T by its qualified name, so callers can look documents up by name.
   */
  def documentNames[T <: ModelDocument](implicit m: Manifest[T]): Map[String, T] =
    documents[T].toBreakoutMap { d =>
      d.qualifiedName -> d
    }

  val xmlSchemaEntries: Map[String, IndexedSeq[ModelXmlSchemaEntry]]
  val importMappings: Map[String, ModelImportMapping]
  val exportMappings: Map[String, ModelExportMapping]
  val consumedWebServices: Map[String, ModelImportedWebService]

  val restServices: Vector[ModelPublishedRestService]
  val restServiceHandlerNames: Vector[HandlerName]

  val oDataServicesByPath: Map[String, ModelPublishedODataService]
  val publishedODataServicesByPath: Map[String, PublishedODataService]

  /**
   * The outer key is a service name and the inner key is one of that service's version numbers.
   */
  val publishedVersionsByService: Map[String, Map[Int, ModelVersionedService]]

  /**
   * Each key joins the consumed service's qualified name and the operation name with a dot.
   */
  val consumedRestOperations: Map[String, ModelRestOperation]
}
