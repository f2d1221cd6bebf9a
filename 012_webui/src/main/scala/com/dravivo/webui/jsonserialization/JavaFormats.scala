/*
 * Write-only spray-json formats for Java boxed types and mutable Scala collections, converting
 * each to a type spray-json already writes; lift leaves reading unsupported.
 */
package com.dravivo.webui.jsonserialization

import java.util.{List => JavaList}

import scala.collection.mutable
import scala.jdk.CollectionConverters.ListHasAsScala

import spray.json.AdditionalFormats
import spray.json.BasicFormats
import spray.json.CollectionFormats
import spray.json.JsNumber
import spray.json.JsValue
import spray.json.JsonFormat
import spray.json.JsonWriter
import spray.json.RootJsonWriter
import spray.json.enrichAny

trait JavaFormats extends AdditionalFormats with BasicFormats with CollectionFormats {

  implicit val javaBoolFormat: JsonFormat[java.lang.Boolean] = lift(new JsonWriter[java.lang.Boolean] {
    // Reuses spray's Scala Boolean writer by casting it to the boxed type.
    override def write(x: java.lang.Boolean): JsValue = x.toJson(BooleanJsonFormat.asInstanceOf[JsonWriter[java.lang.Boolean]])
  })

  implicit val javaIntegerFormat: JsonFormat[java.lang.Integer] = lift(new JsonWriter[java.lang.Integer] {
    // Unboxes to a plain int for JsNumber.
    override def write(x: java.lang.Integer): JsValue = JsNumber(x.intValue())
  })

  implicit def javaListFormat[A: JsonFormat]: JsonFormat[JavaList[A]] = lift(new RootJsonWriter[JavaList[A]] {
    // Elements are written with the implicit format for A, giving a JSON array.
    override def write(xs: JavaList[A]): JsValue = xs.asScala.toJson
  })

  implicit def mutableBufferFormat[A :JsonFormat]: JsonFormat[mutable.Buffer[A]] = lift(new RootJsonWriter[mutable.Buffer[A]] {
    override def write(xs: mutable.Buffer[A]): JsValue = xs.toSeq.toJson
  })

  implicit def mutableMapFormat[A: JsonFormat]: JsonFormat[mutable.Map[String, A]] = lift(new RootJsonWriter[mutable.Map[String, A]] {
    // Copied to an immutable Map so spray's string-keyed map format writes a JSON object.
    override def write(xs: mutable.Map[String, A]): JsValue = xs.toMap.toJson
  })
}
