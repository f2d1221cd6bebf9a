/*
 * Writes an upload's reply as a bare JSON body through a ResultSerializer on the response writer,
 * which is created with the object right after the content type and encoding are set. writeStart
 * and writeEnd do nothing because each reporting method writes one whole result and then closes
 * the serializer, so each instance gives one report.
 */
package com.dravivo.webui.requesthandling.output

import com.dravivo.core.internal.ICore
import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.{ErrorConverter, OutgoingState, ResultSerializer}
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.requesthandling.helpers.{ResponseHandling, StateHandling}
import spray.json._

class JSONUploadOutputFactory(webUI: WebUI, core: ICore) extends UploadOutputFactory {
  override def createWriter(response: IMxRuntimeResponse): UploadOutput = {
    new JSONUploadOutput(webUI, core, response)
  }
}

private class JSONUploadOutput(
                                protected override val webUI: WebUI,
                                val core: ICore,
                                response: IMxRuntimeResponse)
  extends UploadOutput
  with StateHandling
  with ResponseHandling {
  response.setContentType("application/json")
  response.setCharacterEncoding("UTF-8")
  val resultSerializer = new ResultSerializer(response.getWriter, debug = false)

  override def writeStart(): Unit = {
  }

  override def writeEnd(): Unit = {
  }

  override def writeException(context: ClientContext, message: String, errorCode: Int): Unit = {
    // For error code 551 the reply is serializeResponse(context) from ResponseHandling and message
    // is ignored; any other code sends ErrorConverter's conversion of message.
    val jsResponse: JsObject = if (errorCode == 551) serializeResponse(context) else ErrorConverter.convert(message)

    resultSerializer.generateJsResult(jsResponse)
    response.setStatus(errorCode)
    resultSerializer.close
  }

  override def writeUploadSuccessful(context: ClientContext, state: OutgoingState): Unit = {
    // The outgoing state is serialized into the reply together with the WebUI's decimal math
    // context.
    val jsResponse = serializeResponseWithState(context, webUI.getDecimalMathContext, state)
    resultSerializer.generateJsResult(jsResponse)
    resultSerializer.close
  }
}
