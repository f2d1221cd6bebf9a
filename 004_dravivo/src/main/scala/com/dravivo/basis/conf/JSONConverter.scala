/*
 * Turns an org.json object into an immutable Scala Map, recursively converting nested objects to
 * maps and arrays to iterables and the JSONObject.NULL sentinel to null.
 */
package com.dravivo.basis.conf

import org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters._

object JSONConverter {

  def convertToMap(json: JSONObject): Map[String, Object] = {
    def getValue(value: AnyRef): AnyRef = {
      value match {
        case array: JSONArray => convertToList(array)
        case value: JSONObject => convertToMap(value)
        case JSONObject.NULL => null
        case _ => value
      }
    }

    def convertToList(array: JSONArray): Iterable[AnyRef] = {
      array
        .asScala
        .map(a => getValue(a))
    }

    // A null object gives an empty map instead of failing.
    if (json != null) {
      json
        .keys
        .asScala
        .map(key => key -> getValue(json.get(key)))
        .toMap
    } else {
      Map.empty
    }
  }

}
