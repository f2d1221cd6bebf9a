/*
 * Merges JSON objects' fields; later objects win on duplicate keys.
 */
package com.dravivo.webui

import spray.json._

object JsonUtil {

  def mergeJsObjects(jsObjects: JsObject*): JsObject = {
    JsObject(jsObjects.map(_.fields).fold(Map.empty)(_ ++ _))
  }

}
