/*
 * Fans each JSON write call out to one or two Jackson generators made by one factory: the first
 * writes to the given Writer, and in debug mode a second copies the same tokens into a
 * StringWriter. Callers in the package set escapes, write tokens, then call close, which closes
 * every generator and returns the copied text, or null when debug is off.
 */
package com.dravivo.webui.jsonserialization

import java.io.{StringWriter, Writer}

import com.fasterxml.jackson.core.{JsonFactory, JsonGenerator}

import scala.collection.mutable.ListBuffer

class JsonGeneratorWrapper(out: Writer, debug: Boolean) {
  final private val generators = ListBuffer[JsonGenerator]()
  final private val factory: JsonFactory = new JsonFactory
  // The output generator is added first, so each call reaches out before the debug copy.
  generators += factory.createGenerator(out);
  /**
   * Null when debug is off; close reads it only when debug is true.
   */
  final private val debugStringWriter = {
    if (debug) {
      val sw = new StringWriter
      generators += factory.createGenerator(sw)
      sw
    } else {
      null
    }
  }
  /**
   * Closing flushes each generator, so the debug text is complete only once this has run.
   */
  private[jsonserialization] def close: String = {
    generators.foreach(_.close())
    if (debug) {
      debugStringWriter.toString
    } else {
      null
    }
  }

  /**
   * Call this before the first write so both outputs use the same escaping.
   */
  private[jsonserialization] def setCharacterEscapes(escapes: JsonCharacterEscapes): Unit = {
    generators.foreach(_.setCharacterEscapes(escapes))
  }

  private[jsonserialization] def writeStartObject(): Unit =
     generators.foreach(_.writeStartObject())

  private[jsonserialization] def writeEndObject(): Unit =
    generators.foreach(_.writeEndObject())

  private[jsonserialization] def writeStartArray(): Unit =
    generators.foreach(_.writeStartArray())

  private[jsonserialization] def writeEndArray(): Unit =
    generators.foreach(_.writeEndArray())

  private[jsonserialization] def writeFieldName(fieldName: String): Unit =
    generators.foreach(_.writeFieldName(fieldName))

  private[jsonserialization] def writeString(string: String): Unit =
    generators.foreach(_.writeString(string))

  private[jsonserialization] def writeNumber(num: Int): Unit =
    generators.foreach(_.writeNumber(num))

  private[jsonserialization] def writeNumber(num: Long): Unit =
    generators.foreach(_.writeNumber(num))

  private[jsonserialization] def writeNumber(num: Double): Unit =
    generators.foreach(_.writeNumber(num))

  private[jsonserialization] def writeBoolean(bool: Boolean): Unit =
    generators.foreach(_.writeBoolean(bool))

  private[jsonserialization] def writeNull(): Unit =
    generators.foreach(_.writeNull())

}
