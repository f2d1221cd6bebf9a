/*
 * A daily schedule at an hour and minute, read from stored model data as Ints with no range check
 * here.
 */
package com.dravivo.model.scheduledevents

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDaySchedule(
    id: UUID,
    @ModelProperty(name = "HourOfDay") hourOfDay: Int,
    @ModelProperty(name = "MinuteOfHour") minuteOfHour: Int,
    container: LazyContainer)
  extends ModelSchedule

object ModelDaySchedule {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDaySchedule = ModelDaySchedule(id,
    data[Int]("HourOfDay"),
    data[Int]("MinuteOfHour"),
    container)
}
