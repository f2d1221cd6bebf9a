/*
 * Builds a REST operation model element from stored model data, reading name, path template, HTTP
 * method, timeout, headers and parameters, each under the key that its field's @ModelProperty
 * annotation names.
 */
package com.dravivo.integration.model.rest

import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

object ModelRestOperation {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRestOperation = {
    // Arguments are positional, so their order must stay in step with the case class field order.
    new ModelRestOperation(
      id,
      data[String]("Name"),
      data[ModelValueTemplate]("Path"),
      data[ModelHttpMethod]("HttpMethod"),
      data[Int]("Timeout"),
      data[IndexedSeq[ModelHeaderWithValueTemplate]]("Headers"),
      data[IndexedSeq[ModelOperationParameter]]("Parameters"),
      container
    )
  }
}

/**
 * The two sequence properties also give elementType, because type erasure leaves an IndexedSeq
 * without its element class at runtime.
 */
case class ModelRestOperation(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "Path") path: ModelValueTemplate,
    @ModelProperty(name = "HttpMethod") httpMethod: ModelHttpMethod,
    @ModelProperty(name = "Timeout") timeout: Int,
    @ModelProperty(name = "Headers", elementType = classOf[ModelHeaderWithValueTemplate]) headers: IndexedSeq[
      ModelHeaderWithValueTemplate],
    @ModelProperty(name = "Parameters", elementType = classOf[ModelOperationParameter]) parameters: IndexedSeq[
      ModelOperationParameter],
    container: LazyContainer)
  extends ModelElement
