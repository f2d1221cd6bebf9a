/*
 * Streams one JSON object to a Writer through a generator wrapper, opening the root object on
 * construction and finishing it with close, which returns a String. Callers add named fields with
 * generate, or copy a spray-json object's fields with generateJsResult. Values are dispatched by
 * runtime type: maps and iterables recurse into nested objects and arrays, scalars pass through
 * MemberValueConverter, and JsValue trees are walked by their own recursive writer.
 */
package com.dravivo.webui.jsonserialization

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import spray.json._
import spray.json.DefaultJsonProtocol._
import java.io.Writer
import java.math.BigDecimal
import java.util.Date

import scala.jdk.CollectionConverters._

class ResultSerializer(out: Writer, debug: Boolean) {
  private final val generator: JsonGeneratorWrapper = new JsonGeneratorWrapper(out, debug)
  // The escapes are set before anything is written, so every string, including field names, goes
  // through them.
  generator.setCharacterEscapes(new JsonCharacterEscapes())
  generator.writeStartObject()

  private[jsonserialization] def getGenerator = generator

  def close: String = generator.close

  def generate(context: Context, fieldName: String, any: Any): Unit = {
    generator.writeFieldName(fieldName)
    this.generate(context, any)
  }

  /**
   * The fields land directly in the current object rather than nested, so {"a":1} adds field "a"
   * alongside the others.
   */
  def generateJsResult(ast: JsObject): Unit = {
    for ((key, value) <- ast.fields) {
      generator.writeFieldName(key)
      generateJsValue(value)
    }
  }

  private def generate(context: Context, any: Any): Unit = {
    any match {
      // Both null and None become JSON null.
      case null | None => generator.writeNull()
      // Member values are converted to a JSON primitive before writing
      case _: Int | _: Long | _: Boolean | _: String | _: Date | _: BigDecimal | _: IDravivoIdentifier =>
        MemberValueConverter.transformToPrimitive(context, Some(any)).foreach {
          case x: Int => generator.writeNumber(x)
          case x: Long => generator.writeNumber(x)
          case x: Boolean => generator.writeBoolean(x)
          case x: String => generator.writeString(x)
        }
      // Type arguments are erased, so any immutable Map matches here. This case must precede
      // Iterable, because a Map is also an Iterable and would otherwise be written as an array.
      case x:collection.immutable.Map[String, Any] => generateMap(context, x)
      case x:java.util.Map[String, Any] => generateMap(context, x.asScala.toMap)
      case x:Iterable[Any] => generateIterable(context, x)
      // A Java iterable is converted and dispatched again, so it becomes a JSON array.
      case x:java.lang.Iterable[Any] => generate(context, x.asScala)
      case x:JsValue => generateJsValue(x)
      // A Some holding a String skips the converter; any other Some is unwrapped and dispatched
      // again.
      case Some(x: String) => generator.writeString(x)
      case Some(x) => generate(context, x)
      case x => generator.writeString(x.toString)
    }
  }

  private def generateJsValue(ast: JsValue): Unit = {
    ast match {
      case JsNull => generator.writeNull()
      case x: JsObject => {
        generator.writeStartObject()
        x.fields.foreach { case (key, value) =>
            generator.writeFieldName(key)
            generateJsValue(value)
        }
        generator.writeEndObject()
      }
      case x: JsArray =>
        generator.writeStartArray()
        x.elements.foreach(generateJsValue)
        generator.writeEndArray()
      case x: JsString => generator.writeString(x.convertTo[String])
      // JsNumber 3 is written as a Long and 2.5 as a Double.
      case x: JsNumber if x.value.isValidLong => generator.writeNumber(x.convertTo[Long])
      case x: JsNumber => generator.writeNumber(x.convertTo[Double])
      case x: JsBoolean => generator.writeBoolean(x.convertTo[Boolean])
    }
  }

  private def generateMap(context: Context, map: Map[String, Any]): Unit = {
    generator.writeStartObject()
    map.foreach(entry => this.generate(context, entry._1, entry._2))
    generator.writeEndObject()
  }

  private def generateIterable(context: Context, iterable: Iterable[Any]): Unit = {
    generator.writeStartArray()
    iterable.foreach(this.generate(context, _))
    generator.writeEndArray()
  }
}
