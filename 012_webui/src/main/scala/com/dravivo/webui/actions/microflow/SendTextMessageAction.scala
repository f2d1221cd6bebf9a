/*
 * Turns a configured message key and parameter expressions into a text message shown to the client
 * while a microflow runs. On execution, it checks whether the microflow's context is a
 * ClientContext. If so, it evaluates the parameter expressions against the current scope, resolves
 * the internationalized message with them and queues a TextMessageFeedback on that context. In any
 * other context nothing is sent, and the result is empty either way.
 */
package com.dravivo.webui.actions.microflow

import com.dravivo.core.internal.ICore
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction.referencedVariables
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.shared.util.MiscUtils._
import com.dravivo.systemwideinterfaces.core.IFeedback.MessageType
import com.dravivo.systemwideinterfaces.microflows.IMicroflowExpression
import com.dravivo.webui.feedback.TextMessageFeedback
import com.dravivo.webui.requesthandling.ClientContext

import scala.jdk.CollectionConverters._

class SendTextMessageAction(core: ICore,
                            messageType: MessageType,
                            i18nMessageKey: String,
                            parameters: List[MxExpressionImpl],
                            blocking: java.lang.Boolean)
    extends MicroflowAction {
  override def name: String = "SendTextMessage"

  override def inputConstants: Map[String, Object] = Map(
    "messageType"  -> messageType,
    "blocking"     -> blocking,
    "message"      -> i18nMessageKey,
    "parameters"   -> parameters,
  )

  /**
   * Only variables read by the parameter expressions count as inputs, because the message key,
   * type and blocking flag are fixed constants.
   */
  override def inputVariableNames: Set[String] = referencedVariables(parameters)

  override def execute(microflow: Microflow): Result = {
    // asOptionOf gives None for a context that is not a ClientContext, so the feedback step is
    // skipped rather than failing.
    microflow.getContext.asOptionOf[ClientContext].foreach(context =>
      addSendTextMessageFeedback(context, microflow)
    )
    Result.empty
  }

  private def addSendTextMessageFeedback(context: ClientContext, microflow: Microflow): Unit = {
    // The expressions are evaluated in list order and the values are passed positionally as
    // varargs to getInternationalizedString on the next line.
    val parameterValues = MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(
      microflow.getContext, microflow.getScope.getVariables,
      parameters.asJava
    )

    val message = core.getInternationalizedString(context, i18nMessageKey, parameterValues: _*)
    val textMessageFeedback: TextMessageFeedback = new TextMessageFeedback

    textMessageFeedback.setBlocking(blocking)
    textMessageFeedback.setMessageContent(message)
    textMessageFeedback.setMessageType(messageType)
    context.addFeedback(textMessageFeedback)
  }
}
