package com.dravivo.webui.feedback

import java.util.Locale

import com.dravivo.systemwideinterfaces.core.IFeedback
import com.dravivo.systemwideinterfaces.core.IFeedback.MessageType

/**
 * Shows a message to the user; a blocking message must be closed before the user can go on.
 */
class TextMessageFeedback extends Feedback {
  feedbackType = IFeedback.Type.TEXT_MESSAGE
  targetType = IFeedback.TargetType.SYSTEM
  setMessageType(MessageType.INFO)
  setBlocking(false)

  def setMessageContent(message: String): Unit = params.put(TextMessageParamNames.MESSAGE_PARAM, message)

  def setMessageType(messageType: MessageType): Unit =
    params.put(TextMessageParamNames.MESSAGE_TYPE_PARAM, messageType.toString.toLowerCase(Locale.ROOT))

  def setBlocking(blocking: Boolean): Unit = params.put(TextMessageParamNames.BLOCKING_PARAM, Boolean.box(blocking))
}
