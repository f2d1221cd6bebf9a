/*
 * Supplies an implicit spray-json format that writes each IDravivoIdentifier as a JSON string of
 * its long value; lift makes the format write-only.
 */
package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import spray.json.{AdditionalFormats, BasicFormats, JsString, JsValue, JsonWriter}

trait DravivoFormats extends AdditionalFormats with BasicFormats {
  implicit val dravivoIdentifierFormat = lift(new JsonWriter[IDravivoIdentifier] {
    override def write(id: IDravivoIdentifier): JsValue = {
      JsString(id.toLong().toString)
    }
  })
}
