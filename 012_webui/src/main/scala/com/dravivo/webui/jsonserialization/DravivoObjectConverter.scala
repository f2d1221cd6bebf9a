/*
 * Turns Dravivo objects into JSON objects carrying the type, identifier, hash and an attributes
 * map. The convert overloads choose which members appear and share one private builder that emits
 * original values. convertCurrentValues instead follows a GenerationSchema, emits changed values
 * and nests referenced objects recursively. Every attribute entry is built by convertMemberValue.
 */
package com.dravivo.webui.jsonserialization

import java.math

import com.dravivo.basis.action.Context
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, IDravivoObjectMember}
import com.dravivo.webui.requesthandling.HashUtilImpl
import com.dravivo.webui.schemas.{AssociationMember, AttributeMember, GenerationSchema}
import spray.json._
import XASJsonProtocol._

import scala.collection.MapView
import scala.jdk.CollectionConverters._

object DravivoObjectConverter {

  def convert(mc: math.MathContext, context: Context, obj: IDravivoObject): JsObject = {
    convert(mc, context, obj, obj.getMembers(context).asScala.view)
  }

  /**
   * Keeps only members whose names are in attributes; names in the set that the object lacks are
   * silently ignored.
   */
  def convert(mc: math.MathContext, context: Context, obj: IDravivoObject, attributes: Set[String]): JsObject = {
    convert(mc, context, obj, obj.getMembers(context).asScala.view.filterKeys(attributes))
  }

  private def convert(mc: math.MathContext, context: Context, obj: IDravivoObject,
              members: MapView[String, IDravivoObjectMember[_]]): JsObject = {
    JsObject(
      "objectType" -> JsString(obj.getType),
      "guid" -> obj.getId.toJson,
      "hash" -> JsString(HashUtilImpl.calculateHash(context, obj)),
      "attributes" -> JsObject(members.mapValues(m => convertMemberValue(mc, context, m)).toMap)
    )
  }

  def convertCurrentValues(mc: math.MathContext, context: Context, obj: IDravivoObject, schema: GenerationSchema): JsObject = {
    // Members the context cannot read are left out entirely, before any of their values are
    // converted.
    val members = schema.members.filter(m => obj.getMember(context, m.name).hasReadAccess(context)) map {
      case attributeSchema: AttributeMember => (attributeSchema.name, convertMemberValue(mc, context, obj.getMember(context, attributeSchema.name), applyChangedValue = true))
      case associationSchema: AssociationMember => (associationSchema.name, obj.getMember(context, associationSchema.name) match {
        case member: DravivoObjectReference =>
          // A null reference value becomes None before serialization; otherwise the referenced
          // object is nested using the association's own sub-schema.
          Option(member.getValue(context)).map (id =>
            // Nest the referenced object when it is available, otherwise fall back to the plain member value
            if (id.getObject != null)
              convertCurrentValues(mc, context, id.getObject, associationSchema.schema)
            else
              convertMemberValue(mc, context, obj.getMember(context, associationSchema.name), applyChangedValue = true)
          ).toJson
        case member: DravivoObjectReferenceSet =>
          // Entries whose object is not loaded are dropped, and the rest are keyed by the
          // identifier's long value as a string, e.g. "17".
          val kv = member.getValue(context).asScala
            .filter(_.getObject != null)
            .map(id => id.toLong.toString -> convertCurrentValues(mc, context, id.getObject, associationSchema.schema))
          JsObject(kv.toMap)
      })
    }

    JsObject(
      "objectType" -> JsString(obj.getType),
      "guid" -> obj.getId.toJson,
      "hash" -> JsString(HashUtilImpl.calculateHash(context, obj)),
      "attributes" -> JsObject(members.toMap)
    )
  }

  /**
   * Yields {"value": v} for writable members and {"value": v, "readonly": true} for all others;
   * applyChangedValue picks the changed value over the original one.
   */
  private def convertMemberValue(mc: math.MathContext, context: Context, member: IDravivoObjectMember[_], applyChangedValue: Boolean = false): JsObject = {
    val value = member match {
      case m if applyChangedValue => ValueConverter.convertChangedMemberValue(mc, context, m)
      case m => ValueConverter.convertOriginalMemberValue(mc, context, m)
    }
    member match {
      case m if m.hasWriteAccess(context) => JsObject("value" -> value)
      case _ => JsObject("value" -> value, "readonly" -> JsTrue)
    }
  }
}
