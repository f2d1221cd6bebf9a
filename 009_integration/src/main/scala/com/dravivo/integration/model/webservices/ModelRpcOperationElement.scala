/*
 * Rebuilds one operation element of the model from ModelData: a name plus an ordered IndexedSeq of
 * ModelRpcMessagePartElement children, read under the same keys the annotations declare.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage._

import scala.collection.immutable.IndexedSeq

object ModelRpcOperationElement {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRpcOperationElement =
    new ModelRpcOperationElement(
      id,
      data[String]("Name"),
      data[IndexedSeq[ModelRpcMessagePartElement]]("MessagePartElements"),
      container
    )
}

/**
 * The elementType on MessagePartElements names the list's element class, which erasure removes
 * from IndexedSeq at runtime.
 */
case class ModelRpcOperationElement(
  id:   UUID,
  @ModelProperty(name = "Name")                                                 name:                String,
  @ModelProperty(name = "MessagePartElements", elementType = classOf[ModelRpcMessagePartElement]) messagePartElements: IndexedSeq[ModelRpcMessagePartElement],
  container: LazyContainer) extends ModelElement
