/*
 * Sets the contract for writing an upload reply: a factory builds one UploadOutput per response,
 * and its calls frame the body with writeStart and writeEnd and report either failure or success.
 */
package com.dravivo.webui.requesthandling.output

import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.webui.jsonserialization.OutgoingState
import com.dravivo.webui.requesthandling.ClientContext

trait UploadOutputFactory {
  def createWriter(response: IMxRuntimeResponse): UploadOutput
}

trait UploadOutput {
  def writeStart(): Unit
  def writeEnd(): Unit
  def writeException(context: ClientContext, message:String, errorCode: Int):Unit
  def writeUploadSuccessful(context:ClientContext, state:OutgoingState):Unit
}
