/*
 * Builds the JSON error payload, which always has type "exception" and result 560, plus
 * "description" only when a non-empty message is given.
 */
package com.dravivo.webui.jsonserialization

import spray.json.{JsNumber, JsObject, JsString, JsValue}

import scala.collection.immutable

object ErrorConverter {

  def convert(message: String): JsObject = {
    // A null message is wrapped as None, so it yields no description.
    convert(Option(message))
  }

  def convert(message: Option[String]): JsObject = {
    val requiredFields: immutable.Map[String, JsValue] = immutable.Map(
      "type" -> JsString("exception"),
      "result" -> JsNumber(560)
    )

    val descriptionFieldOpt =
      for (m <- message if m.nonEmpty)
      yield "description" -> JsString(m)

    JsObject(requiredFields ++ descriptionFieldOpt)
  }

}
