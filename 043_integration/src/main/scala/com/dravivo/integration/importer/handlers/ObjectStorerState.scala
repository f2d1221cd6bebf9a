/*
 * Records the objects an import run created or found, keyed by id. A LinkedHashMap keeps them in
 * the order they were first stored. The class that mixes this in supplies context and core.
 */
package com.dravivo.integration.importer.handlers

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.collection.mutable

/** The objects an import created or found so far, by id, in the order they were stored. */
trait ObjectStorerState {
  val context: Context
  val core: InternalCore
  private val objects = mutable.LinkedHashMap[IDravivoIdentifier, IDravivoObject]()

  /**
   * Storing an id again replaces its object but keeps the position it was first stored at.
   */
  def store(dravivoObject: IDravivoObject): Unit = objects += (dravivoObject.getId -> dravivoObject)
  def create(entityName: String): IDravivoObject = core.instantiate(context, entityName)
  def retrieve(id: IDravivoIdentifier): Option[IDravivoObject] = objects.get(id)
  /**
   * Ids that were never stored are skipped.
   */
  def retrieve(ids: Iterable[IDravivoIdentifier]): Iterable[IDravivoObject] = ids.flatMap(objects.get)
  def retrieveAll(): Iterable[IDravivoObject] = objects.values
}
