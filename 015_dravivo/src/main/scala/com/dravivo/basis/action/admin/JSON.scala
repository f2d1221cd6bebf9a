/*
 * Small builders for org.json objects and arrays used by the admin actions. Object.apply puts
 * pairs in order, so a repeated key keeps its last value; Array wraps any Iterable as a Java
 * collection.
 */
package com.dravivo.basis.action.admin

import org.json.{JSONArray, JSONObject}
import scala.jdk.CollectionConverters._

object JSON {
  object Object {
    def empty: JSONObject = {
      new JSONObject()
    }

    def apply(data: (String, Any)*): JSONObject = {
      val json = new JSONObject()
      data.foreach { case (k, v) =>
        json.put(k, v)
      }
      json
    }

    def apply(data: Iterable[(String, Any)]): JSONObject = {
      val json = new JSONObject()
      data.foreach { case (k, v) =>
        json.put(k, v)
      }
      json
    }
  }

  object Array {
    def empty: JSONArray =
      new JSONArray()

    def apply(data: Iterable[Any]): JSONArray = {
      new JSONArray(data.asJavaCollection)
    }
  }
}
