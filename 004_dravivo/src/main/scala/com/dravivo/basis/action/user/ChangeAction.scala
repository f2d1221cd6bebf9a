/*
 * A user action applies string-valued member changes to one required object through the Changer
 * mix-in and returns true once they are done. Its meta info records the action type and a
 * shortened text of the changes.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.systemwideinterfaces.core.UserAction
import org.json.JSONObject

class ChangeAction(override val component: LocalComponent, creatingContext: Context, mxObject: DravivoObject, changes: Map[String, String], assumeAccessForNonExistingObjects: Boolean = false)
  extends UserAction[java.lang.Boolean](creatingContext) with Changer {

  require(mxObject != null, "mxObject should not be null.")
  setMetaInfo(createMetaInfo)

  def executeAction(): java.lang.Boolean = {
    // Each value is wrapped as a function to fit the form changeMembers takes. System attributes
    // are forced and strict mode is off.
    changeMembers(getContext, mxObject, changes.map{case (k, v) => k -> (() => v)}.toList, forceUpdateSystemAttributes = true, assumeAccessForNonExistingObjects, forceStrict = false)
    true
  }

  private def createMetaInfo: JSONObject = {
    val changesString = changes.toString()
    // A map text of 250 characters keeps its first 200 plus "...". One of exactly 200 also fails
    // the check and gets "..." appended.
    val formattedChanges = if (changesString.length < 200) {
      changesString
    } else {
      changesString.take(200) + "..."
    }
    (new JSONObject).put("type", "ChangeAction").put("changes", formattedChanges)
  }
}
