/*
 * Builds a system-targeted REFRESH_OBJECT_LIST feedback listing ids as decimal strings; unlike
 * RefreshObjectFeedback, it registers no objects to send back.
 */
package com.dravivo.webui.feedback

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

class RefreshObjectListFeedback(ids: List[IDravivoIdentifier]) extends Feedback {
  feedbackType = com.dravivo.systemwideinterfaces.core.IFeedback.Type.REFRESH_OBJECT_LIST
  targetType = com.dravivo.systemwideinterfaces.core.IFeedback.TargetType.SYSTEM
  params.put(RefreshObjectListParamNames.OBJECT_GUID_LIST_PARAM, ids map (_.toLong.toString))
}
