/*
 * Models a user task event that calls a microflow: apply reads the microflow and its parameter
 * mappings from stored model data and builds the case class with the given id and container.
 */
package com.dravivo.workflows.model.workflows

import java.{util => ju}

import com.dravivo.modelstorage._
import com.dravivo.workflows.model.MicroflowReference

object ModelMicroflowBasedEvent {

  def apply(id: ju.UUID, container: LazyContainer, data: ModelData) = {
    // The keys read here match the ModelProperty names declared on the constructor fields below.
    new ModelMicroflowBasedEvent(
      id, data[String]("Microflow"), data[IndexedSeq[ModelMicroflowCallParameterMapping]]("ParameterMappings"), container)
  }

}

case class ModelMicroflowBasedEvent(
  id: ju.UUID,
  @ModelProperty(name = "Microflow")
  microflow: String,
  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelMicroflowCallParameterMapping])
  parameterMappings: IndexedSeq[ModelMicroflowCallParameterMapping],
  container: LazyContainer
) extends ModelUserTaskEvent with MicroflowReference
