/*
 * Describes a published operation: its name, documentation, microflow, ordered parameters, return
 * element name, return optional and nillable flags, and data entity, alongside its id and
 * container. The companion apply builds it from model data by reading each field under the
 * property key its annotation declares.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelPublishedOperation(
  id: UUID,
  @ModelProperty(name = "Name") name: String,
  @ModelProperty(name = "Documentation") documentation: String,
  @ModelProperty(name = "Microflow") microflow: String,
  @ModelProperty(name = "Parameters", elementType = classOf[ModelPublishedParameter]) parameters: IndexedSeq[ModelPublishedParameter],
  @ModelProperty(name = "ReturnElementName") entityExposedName: String,
  @ModelProperty(name = "ReturnTypeIsOptional") returnTypeIsOptional: Boolean,
  @ModelProperty(name = "ReturnTypeIsNillable") returnTypeIsNillable: Boolean,
  @ModelProperty(name = "DataEntity") dataEntity: ModelDataEntity,
  container: LazyContainer
) extends ModelPublishedResource

object ModelPublishedOperation
{
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedOperation =
    ModelPublishedOperation(
      id,
      data[String]("Name"),
      data[String]("Documentation"),
      data[String]("Microflow"),
      data[IndexedSeq[ModelPublishedParameter]]("Parameters"),
      data[String]("ReturnElementName"),
      data[Boolean]("ReturnTypeIsOptional"),
      data[Boolean]("ReturnTypeIsNillable"),
      data[ModelDataEntity]("DataEntity"),
      container
    )
}
