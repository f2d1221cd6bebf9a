/*
 * Looks up a single object by identifier, first in the context's runtime state and otherwise in
 * the database through the Retriever mixin. A cached copy that is unchanged and in normal state
 * for a persistable entity is re-read from the database instead of being returned. A changed or
 * non-normal copy is returned as it is.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, UserAction}
import org.json.JSONObject

class RetrieveIdAction(component: LocalComponent, creatingContext: Context, id: IDravivoIdentifier)
    extends UserAction[IDravivoObject](creatingContext)
    with Retriever {
  require(id != null, "Id should not be null.")

  setMetaInfo(new JSONObject().put("type", "RetrieveIdAction").put("id", id))
  /**
   * Metadata for the identifier's object type, used only for the isPersistable checks below.
   */
  val entity = component.core.getMetaObject(id.getObjectType)

  /**
   * The guarded case must come before the plain Some case, or cached copies would never be
   * refreshed. With no cached copy and a non-persistable entity the result is null.
   */
  override def executeAction(): IDravivoObject =
    getContext.runtimeState.retrieve(id) match {
      case Some(mxObject: IDravivoObject) if isRetrieveFromDatabase(mxObject) =>
        retrieveFromDatabase(id)
      case Some(mxObject: IDravivoObject) =>
        mxObject
      case _ if entity.isPersistable =>
        retrieveFromDatabase(id)
      case _ =>
        null
    }

  private def retrieveFromDatabase(id: IDravivoIdentifier): IDravivoObject =
    // Wraps the id in a one-element list, and an empty result becomes null through orNull.
    retrieveFromDatabase(getContext(), id :: Nil).headOption.orNull

  override def getComponent: LocalComponent = component

  /**
   * A changed object fails this test, so unsaved edits in memory are kept rather than replaced by
   * the stored version.
   */
  private def isRetrieveFromDatabase(mxObject: IDravivoObject) =
    entity.isPersistable && !mxObject.isChanged && mxObject.getState == IDravivoObject.ObjectState.NORMAL
}
