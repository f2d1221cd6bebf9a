/*
 * Rolls back the object held in a named scope variable and updates that variable to match the
 * outcome. The rollback runs on a sudo clone of the microflow context. When refreshInClient is set
 * and the context does not ignore it, refresh events are sent.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.event.EventConstants
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}

class RollbackAction(component: LocalComponent,
					 objectToRollbackVariableName: String,
					 refreshInClient: java.lang.Boolean)
	extends MicroflowAction {

	override def name: String =
		"Rollback"

	override def inputVariableNames: Set[String] =
		Set(objectToRollbackVariableName)

	override def inputConstants: Map[String, AnyRef] =
		Map(
			"refreshInClient" -> refreshInClient
		)

	override def execute(microflow: Microflow): Result = {
		// A missing variable or one that does not convert to an object makes the whole step a
		// no-op, and Result.empty is still returned.
		microflow.getScope.getVariable(objectToRollbackVariableName).flatMap {
			DravivoValue.toObject
		}.foreach { mxObject =>
			implicit val context = microflow.getContext

			val rollbackedObject = component.core.rollback(context.createSudoClone, mxObject)
			// A null rollback result removes the variable from scope. Otherwise the variable is
			// rebound to the returned object.
			if(rollbackedObject == null) {
				microflow.getScope.removeVariable(objectToRollbackVariableName)
			} else {
				microflow.getScope.setVariable(objectToRollbackVariableName, ObjectValue.of(rollbackedObject))
			}

			if (refreshInClient) {
				if (!ignoreRefreshInClient(microflow.getContext)) {
					// The class refresh for the original object's type is sent even when the
					// rollback returned null. The object refresh needs the rolled-back object's
					// id, boxed as a Long.
					component.runtime.sendEvent(EventConstants.RefreshClassTopic,
						EventConstants.Context -> microflow.getContext, EventConstants.EntityName -> mxObject.getType)
					if (rollbackedObject != null) {
						component.runtime.sendEvent(EventConstants.RefreshObjectTopic,
							EventConstants.Context -> context, EventConstants.Guid -> Long.box(rollbackedObject.getId.toLong))
					}
				}
			}
		}

		Result.empty
	}
}
