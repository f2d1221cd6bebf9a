package com.dravivo.basis.action.admin

import org.json.{JSONArray, JSONObject}

/** Builds the org.json results of the admin actions. */
object JSON {

  object Object {
    def apply(fields: (String, Any)*): JSONObject = apply(fields)

    def apply(fields: IterableOnce[(String, Any)]): JSONObject = {
      val result = new JSONObject()
      fields.iterator.foreach { case (name, value) => result.put(name, if (value == null) JSONObject.NULL else value) }
      result
    }

    def empty: JSONObject = new JSONObject()
  }

  object Array {
    def apply(values: IterableOnce[Any]): JSONArray = {
      val result = new JSONArray()
      values.iterator.foreach(value => result.put(if (value == null) JSONObject.NULL else value))
      result
    }
  }
}
