/*
 * Adds a text message feedback with a message type and a blocking flag to the client context.
 */
package com.dravivo.webui

import com.dravivo.systemwideinterfaces.core.IFeedback.MessageType
import com.dravivo.webui.feedback.TextMessageFeedback
import com.dravivo.webui.requesthandling.ClientContext

object FeedbackHelper {
  /**
   * The feedback is added to the context only after all three fields are set.
   */
  def addTextMessageFeedback(context: ClientContext, messageType: MessageType, message: String, blocking: Boolean): Unit = {
    val feedback = new TextMessageFeedback
    feedback.setMessageType(messageType)
    feedback.setMessageContent(message)
    feedback.setBlocking(blocking)
    context.addFeedback(feedback)
  }
}
