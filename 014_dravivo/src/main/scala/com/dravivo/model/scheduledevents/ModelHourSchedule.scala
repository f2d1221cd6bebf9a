/*
 * An hourly schedule with a multiplier and a minute offset, read from stored model data as Ints
 * with no range check here.
 */
package com.dravivo.model.scheduledevents

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelHourSchedule(
    id: UUID,
    @ModelProperty(name = "Multiplier") multiplier: Int,
    @ModelProperty(name = "MinuteOffset") minuteOffset: Int,
    container: LazyContainer)
  extends ModelSchedule

object ModelHourSchedule {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelHourSchedule = ModelHourSchedule(id,
    data[Int]("Multiplier"),
    data[Int]("MinuteOffset"),
    container)
}
