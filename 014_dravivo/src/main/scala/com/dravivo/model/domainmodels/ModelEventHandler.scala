/*
 * Builds an immutable event-handler record from stored model data: the companion's apply reads
 * each property under a fixed string key and passes it, with the id and container, to the case
 * class constructor.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

object ModelEventHandler {
  /**
   * Keys are read in the constructor's parameter order, and each key matches the ModelProperty
   * name on the field it fills, so renaming one side without the other splits them.
   */
  def apply(id: UUID, container: com.dravivo.modelstorage.LazyContainer, data: com.dravivo.modelstorage.ModelData): ModelEventHandler =
    new ModelEventHandler(
      id,
      data[ModelActionMoment]("Moment"),
      data[ModelEventType]("Type"),
      data[String]("Microflow"),
      data[Boolean]("RaiseErrorOnFalse"),
      data[Boolean]("SendInputParameter"),
      container
    )
}

case class ModelEventHandler(
                              override val id: UUID,
                              @com.dravivo.modelstorage.ModelProperty(name = "Moment") moment: ModelActionMoment,
                              @com.dravivo.modelstorage.ModelProperty(name = "Type") event: ModelEventType,
                              @com.dravivo.modelstorage.ModelProperty(name = "Microflow") microflow: String,
                              @com.dravivo.modelstorage.ModelProperty(name = "RaiseErrorOnFalse") raiseErrorOnFalse: Boolean,
                              @com.dravivo.modelstorage.ModelProperty(name = "SendInputParameter") passEventObject: Boolean,
                              override val container: com.dravivo.modelstorage.LazyContainer
                            )
  extends com.dravivo.modelstorage.ModelElement {
}
