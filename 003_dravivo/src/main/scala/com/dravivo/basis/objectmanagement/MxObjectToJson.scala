/*
 * Serialises a DravivoObjectImpl into a JSONObject with the id, type, state, hasDeleteRights and
 * members keys that JsonToMxObject reads back. Values and states are read through a sudo clone of
 * the given context. Delete, read and write rights are checked against the original context, so
 * they reflect the caller. Each member becomes an object with its state, value state, access
 * flags, and current and original value, plus isEmpty for hash strings. Dates, bytes, decimals and
 * identifiers are turned into longs and strings.
 */
package com.dravivo.basis.objectmanagement

import java.math.BigDecimal
import java.nio.charset.StandardCharsets._
import java.util

import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}
import org.json.{JSONArray, JSONObject}
import org.apache.commons.codec.binary.Base64

import scala.collection.JavaConverters._

trait MxObjectToJson {

  def toJson(obj: IDravivoObject, initContext: IContext): JSONObject

}

object MxObjectToJson extends MxObjectToJson {

  override def toJson(obj: IDravivoObject, initContext: IContext): JSONObject = {
    implicit val sudoContext = initContext.createSudoClone()
    val mxObject = obj.asInstanceOf[DravivoObjectImpl]

    val jsonObject: JSONObject = new JSONObject()
    jsonObject.put("id", idToJson(mxObject.getId))
    jsonObject.put("type", mxObject.getMetaObject.getName)
    jsonObject.put("state", mxObject.getState.toString)
    jsonObject.put("hasDeleteRights", mxObject.hasDeleteRights(initContext))
    // JSONObject.put returns the same object, so this last put also makes the filled object the
    // method's result.
    jsonObject.put("members", membersToJson(mxObject.getMembers(sudoContext).asScala, initContext))
  }

  private def membersToJson(members: collection.Map[String, IDravivoObjectMember[_]], initContext: IContext)(implicit sudoContext: IContext) = {
    val jsonObject: JSONObject = new JSONObject()
    members.foreach {
      // Members that are not a DravivoObjectMember fail the match.
      case (name: String, member: DravivoObjectMember[_]) =>
        jsonObject.put(name, memberToJson(member, initContext))
    }
    jsonObject
  }

  private def memberToJson(m: DravivoObjectMember[_], initContext: IContext)(implicit sudoContext: IContext) = {
    val member = m.asInstanceOf[DravivoObjectMemberImpl[_]]
    val jsonObject: JSONObject = new JSONObject()

    jsonObject.put("state", member.getState.toString)
    jsonObject.put("memberValueState", member.getMemberValueState(sudoContext).toString)
    jsonObject.put("hasReadAccess", member.hasReadAccess(initContext))
    jsonObject.put("hasWriteAccess", member.hasWriteAccess(initContext))

    // Both keys are always written, because valueToJson turns a missing value into
    // JSONObject.NULL.
    jsonObject.put("value", valueToJson(member, Option(member.getValue(sudoContext))))
    jsonObject.put("originalValue", valueToJson(member, Option(member.getOriginalValue(sudoContext))))

    member match {
      case mxHashString: DravivoHashStringImpl => jsonObject.put("isEmpty", mxHashString.isEmpty)
      case _ => // Not a hash string
    }

    jsonObject
  }

  /**
   * The fallback to JSONObject.NULL keeps the key in the output, since org.json drops a key put
   * with a plain null. JsonToMxObject maps NULL back to None.
   */
  private def valueToJson(member: DravivoObjectMember[_], value: Option[Any]): Any = {
    member match {
      // The member's class, not the value, chooses the branch, so a reference set member's value
      // always goes through refSetToJson.
      case s: DravivoObjectReferenceSet => refSetToJson(value.map(_.asInstanceOf[util.Collection[IDravivoIdentifier]].asScala))
      case r: DravivoObjectReference => refToJson(value.map(_.asInstanceOf[IDravivoIdentifier]))
      case _ => primitiveToJson(value)
    }
  }.orElse(Some(JSONObject.NULL)).get

  private def refSetToJson(value: Option[Iterable[IDravivoIdentifier]]) = {
    value.map { ids =>
      val jsonArray = new JSONArray
      ids.map(idToJson).foreach(jsonArray.put)
      jsonArray
    }
  }

  private def refToJson(value: Option[IDravivoIdentifier]) = value.map(idToJson)

  private def primitiveToJson(value: Option[Any]) = {
    value.map {
      // A date becomes epoch milliseconds and bytes become Base64 text. A decimal becomes its
      // string form, which keeps its scale exactly (12.50 stays "12.50") rather than turning into
      // a JSON double.
      case date: java.util.Date => date.getTime: Any
      case bytes: Array[Byte] => new String(Base64.encodeBase64(bytes), UTF_8)
      case decimal: BigDecimal => decimal.toString
      case x => x
    }
  }

  /**
   * Identifiers are written as their plain long, which toMxId wraps again when reading.
   */
  private def idToJson(id: IDravivoIdentifier) = id.toLong

}
