package com.dravivo.webui.requesthandling

import spray.json._

/**
 * A message sent to connected devtools clients as {"type": ..., "data": ...}.
 */
trait DevtoolsInstruction {
  def instructionType: String
  def data: JsValue = JsObject.empty
  def toJson: JsObject = JsObject("type" -> JsString(instructionType), "data" -> data)
}

/** Tells the client to reload, as the model changed. */
case class ReloadInstruction() extends DevtoolsInstruction {
  override val instructionType = "reload"
}

/** Tells the client to load the styling again. */
case class UpdateStylingInstruction() extends DevtoolsInstruction {
  override val instructionType = "update_styling"
}
