/*
 * Turns a client's JSON object into an IncomingObject of string member values, then applies it to
 * a scheme instance. parse flattens each attribute to an optional string. toDravivoObject fetches
 * the instance by type and identifier, then sets initial values or hashes on its non-virtual
 * members.
 */
package com.dravivo.webui.jsonserialization

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl
import com.dravivo.core.objectmanagement.member.DravivoBinary
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.json.JSONArray
import org.json.JSONObject
import com.dravivo.webui.WebUIException
import com.dravivo.webui.requesthandling.RequestHandlingUtilImpl.wrongObjectMessage

import scala.jdk.CollectionConverters._

case class IncomingObject(id: Long, objectType: String, hash: Option[String], members: Map[String, Option[String]])

object IncomingObject {

  def parse(objectJson: JSONObject): IncomingObject = {
    val membersJson = objectJson.getJSONObject("attributes")
    // Each attribute is an object whose "value" field may be null, an array or a scalar.
    val members = membersJson.keys().asScala.toSeq.map(name => {
      val memberValue = membersJson.getJSONObject(name).get("value")
      val value = memberValue match {
        case JSONObject.NULL => None
        // Arrays are joined by commas, so [1,2] becomes "1,2".
        case arr: JSONArray  => Some(arr.asScala.map(a => a.toString).mkString(","))
        case default         => Some(default.toString)
      }
      name -> value
    })

    IncomingObject(
      objectJson.getLong("guid"),
      objectJson.getString("objectType"),
      Option(objectJson.optString("hash", null)).filter(_.nonEmpty),
      members.toMap
    )
  }

  def toDravivoObject(core: InternalCore, schemeManager: SchemeManager, context: IContext, obj: IncomingObject): IDravivoObject = {
    val id = core.createDravivoIdentifier(obj.id)
    val result = schemeManager.getInstance(context, obj.objectType, id);
    // The loop runs only for its side effects on result; the yielded values are discarded.
    for {
      (name, value) <- obj.members
      member: DravivoObjectMember[AnyRef] = result.getMember(context, name).asInstanceOf[DravivoObjectMember[AnyRef]]
      if member.isVirtual == false
    } yield (member: Any) match {
      case binaryMember: DravivoBinary => // Do not handle BLOBs as members
      case hashedMember: DravivoHashStringImpl => {
        // A None value leaves the member's hash unset.
        value.foreach(hashedValue => hashedMember.setInitialHash(hashedValue))
      }

      case _ => {
        // Writability is only checked when the incoming object carries no hash.
        if (obj.hash.isEmpty && member.hasWriteAccess(context) == false)
          throw new WebUIException(wrongObjectMessage(result, "Member is not writable"));
        // None sets null; otherwise the member parses the string into its own value type.
        member.setInitialValue(value.map(member.getValueFromString(_): AnyRef).orNull)
      }
    }
    result
  }
}
