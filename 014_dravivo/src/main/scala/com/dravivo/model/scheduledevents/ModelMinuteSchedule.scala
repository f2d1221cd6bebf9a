/*
 * A minute-based schedule with only a multiplier, read from stored model data as an Int with no
 * range check here.
 */
package com.dravivo.model.scheduledevents

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelMinuteSchedule(
    id: UUID,
    @ModelProperty(name = "Multiplier") multiplier: Int,
    container: LazyContainer)
  extends ModelSchedule

object ModelMinuteSchedule {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMinuteSchedule = ModelMinuteSchedule(id,
    data[Int]("Multiplier"),
    container)
}
