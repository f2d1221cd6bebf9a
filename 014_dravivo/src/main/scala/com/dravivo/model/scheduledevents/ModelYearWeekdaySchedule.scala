/*
 * A yearly schedule that picks a weekday in a month by a day selector, at an hour and minute, read
 * from stored model data.
 */
package com.dravivo.model.scheduledevents

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelYearWeekdaySchedule(
    id: UUID,
    @ModelProperty(name = "Month") month: Int,
    @ModelProperty(name = "DaySelector") daySelector: ModelDaySelector,
    @ModelProperty(name = "Weekday") weekday: ModelWeekday,
    @ModelProperty(name = "HourOfDay") hourOfDay: Int,
    @ModelProperty(name = "MinuteOfHour") minuteOfHour: Int,
    container: LazyContainer)
  extends ModelSchedule

object ModelYearWeekdaySchedule {
  /**
   * The selector and weekday use their model types; month, hour and minute are Ints with no range
   * check here.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelYearWeekdaySchedule = ModelYearWeekdaySchedule(id,
    data[Int]("Month"),
    data[ModelDaySelector]("DaySelector"),
    data[ModelWeekday]("Weekday"),
    data[Int]("HourOfDay"),
    data[Int]("MinuteOfHour"),
    container)
}
