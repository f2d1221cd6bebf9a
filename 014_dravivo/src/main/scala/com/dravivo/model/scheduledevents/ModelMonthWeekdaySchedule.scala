/*
 * A month schedule that picks a weekday by a day selector, with a multiplier, a month offset and a
 * time of day, read from stored model data.
 */
package com.dravivo.model.scheduledevents

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelMonthWeekdaySchedule(
    id: UUID,
    @ModelProperty(name = "Multiplier") multiplier: Int,
    @ModelProperty(name = "MonthOffset") monthOffset: Int,
    @ModelProperty(name = "DaySelector") daySelector: ModelDaySelector,
    @ModelProperty(name = "Weekday") weekday: ModelWeekday,
    @ModelProperty(name = "HourOfDay") hourOfDay: Int,
    @ModelProperty(name = "MinuteOfHour") minuteOfHour: Int,
    container: LazyContainer)
  extends ModelSchedule

object ModelMonthWeekdaySchedule {
  /**
   * The selector and weekday are read as their model types, while the other four values are Ints
   * with no range check here.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMonthWeekdaySchedule = ModelMonthWeekdaySchedule(id,
    data[Int]("Multiplier"),
    data[Int]("MonthOffset"),
    data[ModelDaySelector]("DaySelector"),
    data[ModelWeekday]("Weekday"),
    data[Int]("HourOfDay"),
    data[Int]("MinuteOfHour"),
    container)
}
