/*
 * Deletes the objects held in one microflow variable and can ask the client to refresh their
 * entity. `execute` reads the list from the scope and deletes it in one call. It removes the
 * variable only when the delete reports success, and it always returns an empty result.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import scala.jdk.CollectionConverters._

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.event.EventConstants
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.actions.MicroflowAction.getObjectList
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}

class DeleteAction(component: LocalComponent,
                   objectsToDeleteVariableName: String,
                   refreshInClient: java.lang.Boolean)
    extends MicroflowAction {

  override def name = "Delete"

  override def inputConstants: Map[String, Object] = Map(
    "refreshInClient" -> this.refreshInClient
  )
  override def inputVariableNames = Set(
    objectsToDeleteVariableName
  )

  override def execute(microflow: Microflow) = {
    val mxObjects = getObjectList(microflow.getScope, objectsToDeleteVariableName)
    // An empty or missing list skips both the delete and the refresh event.
    if (mxObjects.nonEmpty) {
      val deleted = component.core.delete(microflow.getContext, mxObjects.asJava)
      if (deleted)
        microflow.getScope removeVariable objectsToDeleteVariableName
      // The refresh event goes out whether or not the delete succeeded. It names only the first
      // object's type, so a list of mixed types refreshes one entity.
      if (refreshInClient && !ignoreRefreshInClient(microflow.getContext()))
        component.runtime.sendEvent(
          EventConstants.RefreshClassTopic,
          EventConstants.Context -> microflow.getContext(),
          EventConstants.EntityName -> mxObjects.head.getType
        )
    }
    Result.empty
  }
}
