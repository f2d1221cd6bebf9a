/*
 * Builds a stored value type from model data, reading one string default alongside its id and
 * container.
 */
package com.dravivo.model.domainmodels

import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelStoredValue {
  /**
   * Reads "DefaultValue", the key named by defaultValue's annotation.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelStoredValue =
    ModelStoredValue(id,
                     data[String]("DefaultValue"),
                     container
    )
}

case class ModelStoredValue(id: UUID,
                            @ModelProperty(name = "DefaultValue") defaultValue: String,
                            container: LazyContainer
) extends ModelValueType
