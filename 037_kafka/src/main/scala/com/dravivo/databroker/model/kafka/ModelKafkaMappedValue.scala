/*
 * Holds a mapped value's remote name, default value and two flags, plus its id and lazy container.
 * The flag fields updatable and creatable are stored under the property names "UpdatableRuntime"
 * and "CreatableRuntime".
 */
package com.dravivo.databroker.model.kafka

import com.dravivo.modelstorage.ModelData
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.LazyContainer

import java.util.UUID

import com.dravivo.model.domainmodels._

case class ModelKafkaMappedValue(
  id: java.util.UUID,
  @ModelProperty(name="RemoteName") remoteName: String,
  @ModelProperty(name="UpdatableRuntime") updatable: Boolean,
  @ModelProperty(name="CreatableRuntime") creatable: Boolean,
  @ModelProperty(name="DefaultValue") defaultValue: String,
  container: LazyContainer
) extends ModelCachedMappedValue {

}

object ModelKafkaMappedValue {
  /**
   * The two flags are read as Boolean and the other properties as String. The arguments are passed
   * by position, so their order must match the constructor's field order.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelKafkaMappedValue = {
    ModelKafkaMappedValue(
      id,
      data[String]("RemoteName"),
      data[Boolean]("UpdatableRuntime"),
      data[Boolean]("CreatableRuntime"),
      data[String]("DefaultValue"),
      container
    )
  }
}
