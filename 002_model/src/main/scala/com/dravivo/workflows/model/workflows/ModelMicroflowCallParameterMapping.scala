/*
 * Models one mapping from a microflow call parameter to an expression, which apply builds from
 * stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.{util => ju}

import com.dravivo.modelstorage._

object ModelMicroflowCallParameterMapping {

  def apply(id: ju.UUID, container: LazyContainer, data: ModelData) = {
    // Parameter and Expression are read by the same keys named in the field annotations below.
    new ModelMicroflowCallParameterMapping(id, data[String]("Parameter"), data[String]("Expression"), container)
  }

}

case class ModelMicroflowCallParameterMapping(
  id: ju.UUID,
  @ModelProperty(name = "Parameter")
  parameter: String,
  @ModelProperty(name = "Expression")
  expression: String,
  container: LazyContainer
) extends ModelElement
