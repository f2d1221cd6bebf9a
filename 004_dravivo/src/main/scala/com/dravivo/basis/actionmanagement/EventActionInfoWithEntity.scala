package com.dravivo.basis.actionmanagement

import com.dravivo.core.actionmanagement.EventActionInfo
import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
 * Adds an entity name to an event action info for IDravivoObject.
 */
class EventActionInfoWithEntity(classOrActionName: String, raiseExceptionOnFalse: Boolean, val entity: String) 
  extends EventActionInfo[IDravivoObject](classOrActionName, raiseExceptionOnFalse)
