/*
 * A yearly schedule on a month and day of month at an hour and minute, read from stored model
 * data.
 */
package com.dravivo.model.scheduledevents

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelYearDateSchedule(
    id: UUID,
    @ModelProperty(name = "Month") month: Int,
    @ModelProperty(name = "DayOfMonth") dayOfMonth: Int,
    @ModelProperty(name = "HourOfDay") hourOfDay: Int,
    @ModelProperty(name = "MinuteOfHour") minuteOfHour: Int,
    container: LazyContainer)
  extends ModelSchedule

object ModelYearDateSchedule {
  /**
   * No range check here, so values outside calendar ranges are kept as given.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelYearDateSchedule = ModelYearDateSchedule(id,
    data[Int]("Month"),
    data[Int]("DayOfMonth"),
    data[Int]("HourOfDay"),
    data[Int]("MinuteOfHour"),
    container)
}
