/*
 * Holds project-level runtime settings in protected fields tagged with ModelProperty names, and
 * each field is read through a plain getter. The settings cover startup, shutdown and health-check
 * microflow names, week start, default and scheduled-event time zones, hashing, rounding, multiple
 * user sessions and data storage flags.
 */
package com.dravivo.model.settings

import com.dravivo.modelstorage._
import java.util.UUID

/**
 * Represents a model project settings part configuration.
 */
class ModelModelSettings(id: UUID, container: ModelElement) 
		extends ModelProjectSettingsPart(id, container)
		with ModelModelSettingsExtension {
	/**
	 * Fields start as null or false, and nothing in this class assigns them afterwards, so their
	 * values depend on whatever fills the ModelProperty-tagged fields.
	 */
	@ModelProperty(name="AfterStartupMicroflow")
	protected var afterStartupMicroflow: String = _ 

	@ModelProperty(name="BeforeShutdownMicroflow")
	protected var beforeShutdownMicroflow: String = _ 

	@ModelProperty(name="HealthCheckMicroflow")
	protected var healthCheckMicroflow: String = _ 

	@ModelProperty(name="FirstDayOfWeek")
	protected var firstDayOfWeek: ModelFirstDayOfWeekEnum = _ 

	@ModelProperty(name="DefaultTimeZoneCode")
	protected var defaultTimeZoneCode: String = _ 

	@ModelProperty(name="ScheduledEventTimeZoneCode")
	protected var scheduledEventTimeZoneCode: String = _ 

	@ModelProperty(name="HashAlgorithm")
	protected var hashAlgorithm: ModelHashAlgorithmType = _ 

	@ModelProperty(name="RoundingMode")
	protected var roundingMode: ModelRoundingMode = _ 

	/**
	 * A Boolean initialized with an underscore defaults to false, so an unset flag reads as
	 * disabled.
	 */
	@ModelProperty(name="AllowUserMultipleSessions")
	protected var allowUserMultipleSessions: Boolean = _ 

	@ModelProperty(name="EnforceDataStorageUniqueness")
	protected var enforceDataStorageUniqueness: Boolean = _ 

	@ModelProperty(name="EnableDataStorageOptimisticLocking")
	protected var enableDataStorageOptimisticLocking: Boolean = _ 

	def getAfterStartupMicroflow: String = afterStartupMicroflow 

	def getBeforeShutdownMicroflow: String = beforeShutdownMicroflow 

	def getHealthCheckMicroflow: String = healthCheckMicroflow 

	def getFirstDayOfWeek: ModelFirstDayOfWeekEnum = firstDayOfWeek 

	def getDefaultTimeZoneCode: String = defaultTimeZoneCode 

	def getScheduledEventTimeZoneCode: String = scheduledEventTimeZoneCode 

	def getHashAlgorithm: ModelHashAlgorithmType = hashAlgorithm 

	def getRoundingMode: ModelRoundingMode = roundingMode 

	def getAllowUserMultipleSessions: Boolean = allowUserMultipleSessions 

	def getEnforceDataStorageUniqueness: Boolean = enforceDataStorageUniqueness 

	def getEnableDataStorageOptimisticLocking: Boolean = enableDataStorageOptimisticLocking 

	/**
	 * Only the container is supplied, and the id is left null.
	 */
	def this(container: ModelElement) = this(null, container)

}
