/*
 * Defines the CleanupScheduledEvents task, which deletes System.ScheduledEventInformation records
 * with status Completed whose EndTime is at or before oldestAllowedAgeInMillis. The age comes from
 * the runtime configuration, with DefaultScheduledEventsCleanupAge as the system-property key
 * passed to CleanupAction.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.SystemPropertyManager
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.CleanupAction

class ScheduledEventsCleanup(core: InternalCore, systemPropertyManager: SystemPropertyManager) extends CleanupAction(
        core
      , systemPropertyManager
      , "CleanupScheduledEvents"
      , "cleanup old scheduled event information from the database"
      , "System.ScheduledEventInformation"
      , core.runtimeConfiguration.scheduledEventsCleanupAge
      , "DefaultScheduledEventsCleanupAge") {
  
  override protected def execute(context: IContext): Unit = {
    core
      .deleteByXPath(core.getMetaObject("System.ScheduledEventInformation"))
      .withConstraint("[Status = $status and EndTime <= $limit]")
      .withParameter("status", "Completed")
      .withParameter("limit", oldestAllowedAgeInMillis)
      .withLimit(10000L)
      .execute(context)
  }
  
}
