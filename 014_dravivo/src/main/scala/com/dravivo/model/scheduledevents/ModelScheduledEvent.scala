/*
 * Describes a scheduled event document, read from stored model data. It holds a start time, a time
 * zone, an optional schedule, an overlap strategy, an interval with its type, an optional
 * microflow named by string, documentation and names.
 */
package com.dravivo.model.scheduledevents

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * Schedule is optional and independent of interval and intervalType; this class does not decide
 * between them.
 */
case class ModelScheduledEvent(
    id: UUID,
    @ModelProperty(name = "StartDateTime") startDateTime: java.util.Date,
    @ModelProperty(name = "TimeZone") timeZone: ModelTimeZoneEnum,
    @ModelProperty(name = "Schedule") schedule: Option[ModelSchedule],
    @ModelProperty(name = "OnOverlap") onOverlap: ModelOverlapStrategy,
    @ModelProperty(name = "Interval") interval: Int,
    @ModelProperty(name = "IntervalType") intervalType: ModelIntervalType,
    @ModelProperty(name = "Microflow") microflow: Option[String],
    @ModelProperty(name = "Documentation") documentation: String,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    container: LazyContainer)
  extends ModelDocument

object ModelScheduledEvent {
  /**
   * StartDateTime is read as java.util.Date, and the time zone, overlap and interval type fields
   * are read through their model types. Microflow stays an unresolved string.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelScheduledEvent = ModelScheduledEvent(id,
    data[java.util.Date]("StartDateTime"),
    data[ModelTimeZoneEnum]("TimeZone"),
    data[Option[ModelSchedule]]("Schedule"),
    data[ModelOverlapStrategy]("OnOverlap"),
    data[Int]("Interval"),
    data[ModelIntervalType]("IntervalType"),
    data[Option[String]]("Microflow"),
    data[String]("Documentation"),
    data[String]("Name"),
    data[String]("QualifiedName"),
    container)
}
