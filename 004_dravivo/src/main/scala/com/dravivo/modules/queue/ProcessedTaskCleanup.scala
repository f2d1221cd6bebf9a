/*
 * Deletes completed processed-task records older than the age resolved by CleanupAction, which
 * supplies the action name, description, entity and age setting.
 */
package com.dravivo.modules.queue

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.SystemPropertyManager
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.CleanupAction

class ProcessedTaskCleanup(core: InternalCore, systemPropertyManager: SystemPropertyManager)
    extends CleanupAction(
      core,
      systemPropertyManager,
      "CleanupProcessedTasks",
      "cleanup old processed tasks from the database",
      ProcessedTask.Entity,
      core.runtimeConfiguration.processedTasksCleanupAge,
      "DefaultProcessedTaskCleanupAge"
    ) {

  override protected def execute(sudoContext: IContext): Unit = {
    // Each run deletes at most 10000 rows. `$$` writes a literal `$`, so the XPath gets `$status`
    // and `$limit` parameters. For example, a 7-day age only removes tasks started over a week
    // ago.
    core
      .deleteByXPath(core.getMetaObject(ProcessedTask.Entity))
      .withConstraint(s"[${Task.Attr.Status} = $$status and ${Task.Attr.Started} <= $$limit]")
      .withParameter("status", Status.Completed.name)
      .withParameter("limit", oldestAllowedAgeInMillis)
      .withLimit(10000)
      .execute(sudoContext)
  }
}
