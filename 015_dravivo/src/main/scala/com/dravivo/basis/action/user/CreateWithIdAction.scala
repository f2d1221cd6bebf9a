/*
 * A create action that reuses a caller-supplied identifier instead of making a new one. The entity
 * name is taken from that identifier's object type.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.modelstorage.time.TimeZoneSettings
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

class CreateWithIdAction(creatingContext: Context, schemeManager: SchemeManager, identifier: IDravivoIdentifier, timeZoneSettings: TimeZoneSettings)
  extends CreateAction(creatingContext, identifier.getObjectType, schemeManager, timeZoneSettings) {

  /**
   * Every object created by this action gets the same identifier.
   */
  override protected def newIdentifier(): IDravivoIdentifier = identifier
}
