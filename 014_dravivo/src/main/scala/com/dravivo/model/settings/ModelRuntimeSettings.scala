/*
 * Holds a project's runtime settings as one immutable case class, built from a ModelData record by
 * the companion's apply. Each field except id and container is read with a typed lookup on a
 * string key. The key for each field equals that field's ModelProperty annotation name.
 */
package com.dravivo.model.settings

import java.util.UUID

import com.dravivo.extensions.settings.ModelRuntimeSettingsExtension
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * Each annotation name must stay identical to the string key read in the companion's apply;
 * renaming a property means changing both places.
 */
case class ModelRuntimeSettings(
  id:                                 UUID,
  @ModelProperty(name = "AfterStartupMicroflow")
  afterStartupMicroflow:              Option[String],
  @ModelProperty(name = "BeforeShutdownMicroflow")
  beforeShutdownMicroflow:            Option[String],
  @ModelProperty(name = "HealthCheckMicroflow")
  healthCheckMicroflow:               Option[String],
  @ModelProperty(name = "FirstDayOfWeek")
  firstDayOfWeek:                     ModelFirstDayOfWeekEnum,
  @ModelProperty(name = "DefaultTimeZoneCode")
  defaultTimeZoneCode:                String,
  @ModelProperty(name = "ScheduledEventTimeZoneCode")
  scheduledEventTimeZoneCode:         String,
  @ModelProperty(name = "HashAlgorithm")
  hashAlgorithm:                      ModelHashAlgorithmType,
  @ModelProperty(name = "BcryptCost")
  bcryptCost:                         Int,
  @ModelProperty(name = "RoundingMode")
  roundingMode:                       ModelRoundingMode,
  @ModelProperty(name = "AllowUserMultipleSessions")
  allowUserMultipleSessions:          Boolean,
  @ModelProperty(name = "EnableDataStorageOptimisticLocking")
  enableDataStorageOptimisticLocking: Boolean,
  @ModelProperty(name = "UseSystemContextForBackgroundTasks")
  useSystemContextForBackgroundTasks: Boolean,
  container:                          LazyContainer
) extends ModelProjectSettingsPart with ModelRuntimeSettingsExtension
object ModelRuntimeSettings {
  /**
   * This overload takes three arguments, so it sits beside the synthesized fourteen-argument apply
   * without clashing; the identifier and container come in separately because they are not read
   * from data.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRuntimeSettings =
    // The three microflow names are the only values read as Option, while the other settings are
    // read as plain typed values. Named arguments keep each key bound to its own field.
    new ModelRuntimeSettings(
      id,
      afterStartupMicroflow              = data[Option[String]]("AfterStartupMicroflow"),
      beforeShutdownMicroflow            = data[Option[String]]("BeforeShutdownMicroflow"),
      healthCheckMicroflow               = data[Option[String]]("HealthCheckMicroflow"),
      firstDayOfWeek                     = data[ModelFirstDayOfWeekEnum]("FirstDayOfWeek"),
      defaultTimeZoneCode                = data[String]("DefaultTimeZoneCode"),
      scheduledEventTimeZoneCode         = data[String]("ScheduledEventTimeZoneCode"),
      hashAlgorithm                      = data[ModelHashAlgorithmType]("HashAlgorithm"),
      bcryptCost                         = data[Int]("BcryptCost"),
      roundingMode                       = data[ModelRoundingMode]("RoundingMode"),
      allowUserMultipleSessions          = data[Boolean]("AllowUserMultipleSessions"),
      enableDataStorageOptimisticLocking = data[Boolean]("EnableDataStorageOptimisticLocking"),
      useSystemContextForBackgroundTasks = data[Boolean]("UseSystemContextForBackgroundTasks"),
      container
    )
}
