/*
 * Builds a system-targeted REFRESH_OBJECT feedback that carries one object's id as a decimal
 * string and registers that object to send back.
 */
package com.dravivo.webui.feedback

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IFeedback}

/**
 * Instructs the client to refresh the given object.
 */
class RefreshObjectFeedback(id: IDravivoIdentifier) extends Feedback {
  feedbackType = IFeedback.Type.REFRESH_OBJECT
  targetType = IFeedback.TargetType.SYSTEM
  params.put(RefreshObjectParamNames.OBJECT_GUID_PARAM, id.toLong.toString)
  registerObjectToSendBack(id)
}
