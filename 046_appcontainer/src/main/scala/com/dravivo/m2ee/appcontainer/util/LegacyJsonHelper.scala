/*
 * Adds Option-returning getters to org.json's JSONObject through an implicit class, so a missing
 * key gives None instead of an exception.
 */
package com.dravivo.m2ee.appcontainer.util

import org.json.JSONObject

object LegacyJsonHelper {

  implicit class JSONObjectOps(jsonObject: JSONObject) {
    def optionalInt(key: String): Option[Int] = {
      // A present key whose value cannot be converted to an int still throws a JSONException.
      if (jsonObject.has(key)) Some(jsonObject.getInt(key))
      else None
    }

    def optionalBoolean(key: String): Option[Boolean] = {
      if (jsonObject.has(key)) Some(jsonObject.getBoolean(key))
      else None
    }

    def optionalString(key: String): Option[String] = {
      if (jsonObject.has(key)) Some(jsonObject.getString(key))
      else None
    }
  }

}
