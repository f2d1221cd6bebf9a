/*
 * Holds the parameter keys that refresh and text message feedbacks write and FeedbackParamGetter
 * reads back.
 */
package com.dravivo.webui.feedback

object RefreshObjectParamNames {
  val OBJECT_GUID_PARAM = "guid"
}

object RefreshObjectListParamNames {
  val OBJECT_GUID_LIST_PARAM = "guids"
}

object RefreshClassParamNames {
  val OBJECT_NAME_LIST_PARAM = "classes"
}

object TextMessageParamNames {
  val MESSAGE_PARAM = "message"
  val MESSAGE_TYPE_PARAM = "type"
  val BLOCKING_PARAM = "blocking"
}
