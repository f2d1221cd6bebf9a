/*
 * Admin action "cache_statistics" that ignores its parameters and always answers with an empty
 * "totals" object and an empty "user_totals" array.
 */
package com.dravivo.basis.action.admin

import com.dravivo.m2ee.api.AdminAction
import org.json.{JSONArray, JSONObject}

class CacheStatisticsAction extends AdminAction("cache_statistics") {
  override def execute(params: JSONObject): JSONObject = {
    JSON.Object(
      "totals" -> new JSONObject(),
      "user_totals" -> new JSONArray()
    )
  }
}
