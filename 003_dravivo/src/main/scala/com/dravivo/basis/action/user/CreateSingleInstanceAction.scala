package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.modelstorage.time.TimeZoneSettings
import com.dravivo.systemwideinterfaces.core.IDravivoObject

class CreateSingleInstanceAction(_context: Context, _entityName: String, _schemeManager: SchemeManager, _timeZoneSettings: TimeZoneSettings) extends CreateAction(_context, _entityName, _schemeManager, _timeZoneSettings) {
  /**
   * Replaces the base storage step with onCreateLocal on the context's internal state, evicting the other instances.
   */
  protected override def store(mxObject: IDravivoObject): Unit = toContext(getContext).internalState.onCreateLocal(mxObject, evictOtherInstancesFromState = true)
}
