/*
 * A create action that keeps the new object only in the context's internal state. The eviction
 * flag is passed straight to onCreateLocal.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.modelstorage.time.TimeZoneSettings
import com.dravivo.systemwideinterfaces.core.IDravivoObject

class CreateLocalAction(createContext: Context, entityName: String, schemeManager: SchemeManager, evictOtherInstancesFromState: Boolean, timeZoneSettings: TimeZoneSettings)
  extends CreateAction(createContext, entityName, schemeManager, timeZoneSettings) {

  /**
   * Replaces the parent's storage step.
   */
  override protected def store(mxObject: IDravivoObject): Unit = getContext.internalState.onCreateLocal(mxObject, evictOtherInstancesFromState)
}
