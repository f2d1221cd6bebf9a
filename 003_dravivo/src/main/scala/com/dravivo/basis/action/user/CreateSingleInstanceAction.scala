package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.core.IDravivoObject

class CreateSingleInstanceAction(_context: Context, _entityName: String, _schemeManager: SchemeManager) extends CreateAction(_context, _entityName, _schemeManager) {
  /**
   * Replaces the base storage step with storeSingleInstance on the context's internal state.
   */
  protected override def store(mxObject: IDravivoObject): Unit = toContext(getContext).internalState.storeSingleInstance(mxObject)
}
