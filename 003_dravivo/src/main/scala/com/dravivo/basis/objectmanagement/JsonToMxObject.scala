/*
 * Rebuilds a DravivoObjectImpl from the JSON layout that MxObjectToJson writes. toMxObject creates
 * a fresh instance of the named type through the component's scheme manager, restores its id,
 * state and delete flag, then passes each entry under "members" to setObjectMember.
 * setObjectMember picks how to restore a member's original and current value from its meta type,
 * and the helpers turn raw JSON into dates, decimals, bytes and identifiers. All member work uses
 * a sudo clone of the given context, passed implicitly along with the local component.
 */
package com.dravivo.basis.objectmanagement

import java.math.BigDecimal
import java.nio.charset.StandardCharsets._

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IDravivoObjectMember}
import org.json.{JSONArray, JSONObject}
import org.apache.commons.codec.binary.Base64

import scala.collection.JavaConverters._
import scala.collection.mutable

trait JsonToMxObject {

  def toMxObject(jsonObject: JSONObject, initialContext: Context): IDravivoObject

}

object JsonToMxObject extends JsonToMxObject {

  // JSON nulls become None
  private implicit def asOption(value: Any): Option[Any] =
    // Applied implicitly wherever a raw JSONObject.get result is passed as an Option[Any]. The
    // NULL sentinel is a real object, so a plain Option(value) would wrap it as Some.
    value match {
      case JSONObject.NULL => None
      case _               => Option(value)
    }

  override def toMxObject(jsonObject: JSONObject, initialContext: Context): IDravivoObject = {
    // Every member read and write below uses this sudo clone. The original context only supplies
    // the clone and the session's component.
    implicit val sudoContext = initialContext.createSudoClone()
    implicit val localComponent = initialContext.getSession.getComponent

    // getString and getLong need their keys, so a missing "type", "id" or "state" throws a
    // JSONException before anything is built.
    val mxObject = localComponent.schemeManager.getInstance(sudoContext, jsonObject.getString("type")).asInstanceOf[DravivoObjectImpl]
    mxObject.setId(toMxId(jsonObject.getLong("id")))
    mxObject.setState(IDravivoObject.ObjectState.valueOf(jsonObject.getString("state")))
    // An absent key gives null here, which leaves delete rights undecided rather than false.
    mxObject.hasDeleteRights = jsonObject.optBooleanObject("hasDeleteRights", null)

    // Each member value must itself be a JSON object; any other value fails the pattern with a
    // MatchError.
    jsonObject.getJSONObject("members") foreach {
      case (memberName, memberObject: JSONObject) => setObjectMember(mxObject, memberName, memberObject)
    }

    mxObject
  }

  private def setObjectMember(mxObject: DravivoObject, memberName: String, memberObject: JSONObject)(implicit sudoContext: IContext, localComponent: LocalComponent): Unit = {
    val member = mxObject.getMember(sudoContext, memberName).asInstanceOf[DravivoObjectMemberImpl]

    // Virtual members get no values or states restored, only the access flags at the end.
    if (!member.isVirtual) {
      determineMemberType(mxObject.getMetaObject, memberName) match {
        // A hash string keeps two hashes: originalValue becomes the initial hash and value the
        // current one. "isEmpty" is read with getBoolean, so it must be present for these members.
        case t: IMetaPrimitive if t.getType == PrimitiveType.HashString =>
          val mxHashString = member.asInstanceOf[DravivoHashStringImpl]
          mxHashString.setInitialHash(valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("originalValue")).asInstanceOf[String])
          mxHashString.setHash(sudoContext, valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("value")).asInstanceOf[String])
          mxHashString.setIsEmpty(memberObject.getBoolean("isEmpty"))

        // For auto numbers only the original value is restored; the serialized current value is
        // not applied.
        case t: IMetaPrimitive if t.getType == PrimitiveType.AutoNumber =>
          member.setInitialValue(valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("originalValue")))

        // Reference ids travel as JSON longs, and a null value becomes a null identifier.
        case t: IMetaAssociation if t.getType == AssociationType.REFERENCE =>
          member.setInitialValue(refFromJson(memberObject.get("originalValue")))
          member.asInstanceOf[DravivoObjectReference].setValueFromDeserialization(sudoContext, refFromJson(memberObject.get("value")))

        case t: IMetaAssociation if t.getType == AssociationType.REFERENCESET =>
          member.setInitialValue(refSetFromJson(memberObject.get("originalValue")).toList.asJava)
          // The original set stays a list, but the current set goes through a LinkedHashSet. That
          // keeps the JSON order while dropping repeated ids, so [5, 7, 5] becomes {5, 7}.
          member.asInstanceOf[DravivoObjectReferenceSet].setValueFromDeserialization(sudoContext, mutable.LinkedHashSet(refSetFromJson(memberObject.get("value")): _*).asJava)

        case _ =>
          member.setInitialValue(valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("originalValue")))
          member.setValue(sudoContext, valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("value")), false)
      }

      // These are applied after the values, so the serialized states are the last ones written to
      // the member.
      member.setState(IDravivoObjectMember.MemberState.valueOf(memberObject.getString("state")))
      member.setMemberValueState(IDravivoObjectMember.MemberValueState.valueOf(memberObject.getString("memberValueState")))
    }

    member.hasReadAccess = memberObject.optBooleanObject("hasReadAccess", null)
    member.hasWriteAccess = memberObject.optBooleanObject("hasWriteAccess", null)
  }

  private def toMxId(id: Long)(implicit localComponent: LocalComponent) = new DravivoIdentifier(localComponent, id)

  private def valueFromJson(metaObject: IMetaObject, memberName: String, value: Option[Any]) = {
    determineMemberType(metaObject, memberName) match {
      case t: IMetaPrimitive => primitiveFromJson(t, value).orNull
    }
  }

  /**
   * Looks for a primitive first, then the parent side of an association with that name, then the
   * child side.
   */
  private def determineMemberType(metaObject: IMetaObject, memberName: String) = {
    metaObject.getMetaPrimitive(memberName) orElse
      metaObject.getMetaAssociationParent(memberName) orElse
      metaObject.getMetaAssociationChild(memberName) orNull
  }

  private def primitiveFromJson(metaPrimitive: IMetaPrimitive, value: Option[Any]) = {
    value.map(v => metaPrimitive.getType match {
      // DateTime arrives as epoch milliseconds (0 is 1 January 1970 UTC) and Binary as Base64
      // text. A decimal is rebuilt from its text, so "12.50" keeps its scale of 2.
      case PrimitiveType.DateTime => new java.util.Date(v.asInstanceOf[Long])
      case PrimitiveType.Binary => new mutable.WrappedArray.ofByte(Base64.decodeBase64(v.asInstanceOf[String].getBytes(UTF_8)))
      case PrimitiveType.Decimal => new BigDecimal(v.toString)
      case _ => v
    })
  }

  private def refFromJson(value: Option[Any])(implicit localComponent: LocalComponent): DravivoIdentifier = {
    value.map(_.asInstanceOf[Long]).map(toMxId).orNull
  }

  /**
   * A missing or null set becomes an empty sequence, not null.
   */
  private def refSetFromJson(value: Option[Any])(implicit localComponent: LocalComponent): Seq[DravivoIdentifier] = {
    value.map(_.asInstanceOf[JSONArray] map (_.asInstanceOf[Long]) map toMxId) getOrElse Nil
  }

  private implicit class JSONObjectExt(jsonObject: JSONObject) {
    /**
     * Lets the members object be walked as (name, value) pairs.
     */
    def foreach(f: (String, Any) => Unit): Unit = jsonObject.keys().asScala.foreach(k => f(k, jsonObject.get(k)))
  }

  private implicit class JSONArrayExt(jsonArray: JSONArray) {
    def map[B](f: Any => B): Seq[B] = jsonArray.asScala.map(f).toSeq
  }

}
