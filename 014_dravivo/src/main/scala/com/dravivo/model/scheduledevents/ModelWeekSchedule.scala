/*
 * A weekly schedule with one flag per weekday and a time of day, read from stored model data.
 */
package com.dravivo.model.scheduledevents

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * The seven flags are independent, so any mix is representable, including all false; nothing here
 * requires one day to be set.
 */
case class ModelWeekSchedule(
    id: UUID,
    @ModelProperty(name = "Sunday") sunday: Boolean,
    @ModelProperty(name = "Monday") monday: Boolean,
    @ModelProperty(name = "Tuesday") tuesday: Boolean,
    @ModelProperty(name = "Wednesday") wednesday: Boolean,
    @ModelProperty(name = "Thursday") thursday: Boolean,
    @ModelProperty(name = "Friday") friday: Boolean,
    @ModelProperty(name = "Saturday") saturday: Boolean,
    @ModelProperty(name = "HourOfDay") hourOfDay: Int,
    @ModelProperty(name = "MinuteOfHour") minuteOfHour: Int,
    container: LazyContainer)
  extends ModelSchedule

object ModelWeekSchedule {
  /**
   * Reads the day flags from Sunday through Saturday, matching constructor order.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWeekSchedule = ModelWeekSchedule(id,
    data[Boolean]("Sunday"),
    data[Boolean]("Monday"),
    data[Boolean]("Tuesday"),
    data[Boolean]("Wednesday"),
    data[Boolean]("Thursday"),
    data[Boolean]("Friday"),
    data[Boolean]("Saturday"),
    data[Int]("HourOfDay"),
    data[Int]("MinuteOfHour"),
    container)
}
