/*
 * Commits the objects held in one microflow variable through the core, with or without events.
 * When refreshInClient is set and ignoreRefreshInClient does not veto it for the context, it then
 * sends refresh events. It returns an empty result.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.event.EventConstants
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}

import scala.jdk.CollectionConverters._

class CommitAction(
  component: LocalComponent,
  commitVariableName: String,
  withEvents: Boolean,
  refreshInClient: Boolean
) extends MicroflowAction {

  override def name: String = "Commit"

  override def inputVariableNames: Set[String] = Set(commitVariableName)

  override def execute(microflow: Microflow): Result = {

    val context = microflow.getContext
    val core = component.core
    val objectsToCommit = com.dravivo.modules.microflowengine.actions.MicroflowAction.getObjectList(microflow.getScope, commitVariableName)

    // The withEvents flag only picks the core commit call; both calls get the same context and
    // object list.
    if (withEvents) {
      core.commit(microflow.getContext, objectsToCommit.asJava)
    } else {
      core.commitWithoutEvents(microflow.getContext, objectsToCommit.asJava)
    }

    if (refreshInClient && !ignoreRefreshInClient(microflow.getContext)) {
      // Only the first object's type is sent, so a mixed-type list still yields one class refresh,
      // and an empty list yields none.
      objectsToCommit.headOption foreach { obj =>
          component.runtime.sendEvent(
            EventConstants.RefreshClassTopic,
            EventConstants.Context -> microflow.getContext,
            EventConstants.EntityName -> obj.getType
          )
      }
      // Each object gets its own refresh, keyed by its id as a boxed Long.
      objectsToCommit foreach { mxObject =>
        component.runtime.sendEvent(
          EventConstants.RefreshObjectTopic,
          EventConstants.Context -> context,
          EventConstants.Guid -> Long.box(mxObject.getId.toLong)
        )
      }
    }

    Result.empty
  }
}
