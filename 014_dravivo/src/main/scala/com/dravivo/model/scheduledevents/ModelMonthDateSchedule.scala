/*
 * A month-date schedule with a multiplier, a month offset, a day of month and a time of day, read
 * from stored model data.
 */
package com.dravivo.model.scheduledevents

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelMonthDateSchedule(
    id: UUID,
    @ModelProperty(name = "Multiplier") multiplier: Int,
    @ModelProperty(name = "MonthOffset") monthOffset: Int,
    @ModelProperty(name = "DayOfMonth") dayOfMonth: Int,
    @ModelProperty(name = "HourOfDay") hourOfDay: Int,
    @ModelProperty(name = "MinuteOfHour") minuteOfHour: Int,
    container: LazyContainer)
  extends ModelSchedule

object ModelMonthDateSchedule {
  /**
   * All five values are Ints with no range check here, so out-of-range values such as a day of 40
   * are kept as given.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMonthDateSchedule = ModelMonthDateSchedule(id,
    data[Int]("Multiplier"),
    data[Int]("MonthOffset"),
    data[Int]("DayOfMonth"),
    data[Int]("HourOfDay"),
    data[Int]("MinuteOfHour"),
    container)
}
