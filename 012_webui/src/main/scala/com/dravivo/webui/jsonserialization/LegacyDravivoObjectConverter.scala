/*
 * Turns an IDravivoObject into a nested Map for JSON output, with type, id and hash at the top
 * level. An attributes map is keyed by member name, and each entry holds the converted value, plus
 * readonly true when the context lacks write access.
 */
package com.dravivo.webui.jsonserialization

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, IDravivoObjectMember}
import com.dravivo.webui.requesthandling.HashUtilImpl

import java.{lang => jl}
import scala.jdk.CollectionConverters._

object LegacyDravivoObjectConverter {
  def convert(context: Context, obj: IDravivoObject): Map[String, Any] = {
    // Converting to a Scala Map keeps one entry per member name.
    val convertedAttributes: Map[String, Any] = obj.getMembers(context).asScala.toMap.map({
      case (name, member) =>
        (name, convertMemberValue(context, member))
    })
    convertBasePart(context, obj) + ("attributes" -> convertedAttributes)
  }

  private def convertBasePart(context: Context, obj: IDravivoObject): Map[String, Any] = Map(
    "objectType" -> obj.getType,
    "guid" -> jl.Long.toString(obj.getId.toLong),
    "hash" -> HashUtilImpl.calculateHash(context, obj)
  )

  private def convertMemberValue(context: Context, member: IDravivoObjectMember[_]): Map[String, Any] = {
    Map("value" -> MemberValueConverter.transformOriginalMemberValue(context, member)) ++
      (if (!member.hasWriteAccess(context)) Map("readonly" -> true) else Map.empty[String, Any])
  }
}
