/*
 * Turns a JSON object keyed by numeric id, then member name, into IncomingChange records, with
 * each member value flattened to an optional string and tagged as hashed or unhashed.
 */
package com.dravivo.webui.jsonserialization

import org.json.JSONObject
import scala.jdk.CollectionConverters._

case class IncomingChange(id: Long, members: Map[String, MemberChange])

object IncomingChange {

  def parse(changes: JSONObject): Seq[IncomingChange] =
    changes.keys().asScala.map(guid => {
      val changesForGuid = changes.getJSONObject(guid)
      val members = changesForGuid.keys().asScala.map(member => {
        val valueMap = changesForGuid.getJSONObject(member)

        // Arrays become comma-joined text, e.g. [3,7] gives "3,7"; JSON null gives None.
        val value: Option[String] = if(valueMap.optJSONArray("value") != null) {
          val guids = valueMap.getJSONArray("value")
          Option(guids.asScala.mkString(","))
        } else {
          valueMap.get("value") match {
            case v if v == JSONObject.NULL => None
            case value => Option(value.toString)
          }
        }

        member -> (if(valueMap.has("hash")) {
          HashedMemberChange(value, valueMap.getString("hash"))
        } else {
          UnhashedMemberChange(value)
        })
      }).toMap
      // toLong throws NumberFormatException when a key isn't numeric.
      IncomingChange(guid.toLong, members)
    }).toSeq
}
