/*
 * Builds an export as JSON text in memory. An exporter calls the start, value and end methods in
 * document order, and each call goes to one Jackson generator that writes UTF-8 bytes into a
 * private byte buffer. A field name comes from the last segment of a mapping's JSON path, and a
 * few reserved segment names produce no field name, so that content is written without a name.
 * Values are checked against the mapping's primitive type before they are written. Each start must
 * be paired with its end, and the result is read through toInputStream or toString.
 */
package com.dravivo.integration.exporter.json

import java.io.ByteArrayOutputStream
import java.util.Locale

import com.fasterxml.jackson.core.JsonEncoding.UTF8
import com.fasterxml.jackson.core.{JsonFactory, JsonGenerator}
import com.dravivo.integration.exporter.ExportWriter
import com.dravivo.integration.json.JsonValueException
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.{ModelElementType, ModelMappingElement, ModelValueMappingElement}
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.shared.util.stream.StoredByteArrayInputStream

class JsonExportWriter extends ExportWriter {
  import com.dravivo.integration.json.JsonPathName._
  import com.dravivo.integration.util.OutputStreamUtil._

  /**
   * Holds the whole generated document, since the generator writes nowhere else.
   */
  private val outputStream: ByteArrayOutputStream = new ByteArrayOutputStream()
  private val jsonFactory: JsonFactory = new JsonFactory()
  private val jsonGenerator: JsonGenerator = jsonFactory.createGenerator(outputStream, UTF8)
  /**
   * Accepts JSON number syntax only: "-12.5e3" and "0" match, while "01", "+5", ".5" and "1." do
   * not.
   */
  private val numberRegex = """^-?(?:0|[1-9]\d*)(?:\.\d+)?(?:[eE][+-]?\d+)?$""".r

  /**
   * None means no field name is written, so the next value or structure follows without a name.
   */
  private def fieldName(path: Path): Option[String] = path.name.localName match {
    // $(Empty) still writes a field, named with the empty string "", unlike the reserved names
    // below.
    case `$(Empty)` => Some("")
    // Skip $(Value), $(Wrapper), $(Object) and $(Array)
    case `$(Value)` => None
    case `$(Wrapper)` => None
    case `$(Object)` => None
    case `$(Array)` => None
    case localName => Some(localName)
  }

  private def fieldName(mapping: ModelMappingElement): Option[String] = fieldName(Path.fromFullPath(mapping.jsonPath))

  /**
   * A container always opens a JSON array, named only when its path's last segment is not a
   * reserved name.
   */
  override def writeStartContainer(path: Path): Unit = {
    fieldName(path).foreach(jsonGenerator.writeFieldName)
    jsonGenerator.writeStartArray()
  }

  override def writeEndContainer(): Unit = jsonGenerator.writeEndArray()

  /**
   * Only OBJECT and ARRAY elements open JSON structure. Other types write nothing here, and
   * writeEndObject uses the same match, so starts and ends stay balanced.
   */
  override def writeStartObject(mapping: ModelMappingElement): Unit = mapping.elementType match {
    case ModelElementType.OBJECT =>
      fieldName(mapping).foreach(jsonGenerator.writeFieldName)
      jsonGenerator.writeStartObject()

    case ModelElementType.ARRAY =>
      fieldName(mapping).foreach(jsonGenerator.writeFieldName)
      jsonGenerator.writeStartArray()

    case _ =>
  }

  override def writeEndObject(mapping: ModelMappingElement): Unit = mapping.elementType match {
    case ModelElementType.OBJECT => jsonGenerator.writeEndObject()
    case ModelElementType.ARRAY => jsonGenerator.writeEndArray()
    case _ =>
  }

  override def writeNull(mapping: ModelMappingElement): Unit = {
    fieldName(mapping).foreach(x => jsonGenerator.writeFieldName(x))
    jsonGenerator.writeNull()
  }

  override def writeValue(value: String): Unit = {
    throw new NotImplementedError()
  }

  override def writeValue(valueMapping: ModelValueMappingElement, value: String): Unit = {
    fieldName(valueMapping).foreach(x => jsonGenerator.writeFieldName(x))

    // Trimmed and lower-cased only for the null and boolean checks, so " TRUE " becomes "true".
    val lowerCaseValue = value.trim.toLowerCase(Locale.ROOT)

    // A literal null in any case becomes JSON null for every type except STRING. For example, "
    // NULL " for an INTEGER mapping writes null, while for a STRING mapping it writes the string "
    // NULL ".
    if ((lowerCaseValue == "null") && (valueMapping.xmlPrimitiveType != ModelXmlPrimitiveType.STRING)) {
      jsonGenerator.writeRawValue(lowerCaseValue)
    } else {
      valueMapping.xmlPrimitiveType match {
        case ModelXmlPrimitiveType.BOOLEAN => lowerCaseValue match {
          case "true" | "false" => jsonGenerator.writeRawValue(lowerCaseValue)
          case _ => throw JsonValueException(s"The value for '${valueMapping.jsonPath}' is not a valid JSON boolean")
        }

        case ModelXmlPrimitiveType.FLOAT | ModelXmlPrimitiveType.DECIMAL | ModelXmlPrimitiveType.INTEGER | ModelXmlPrimitiveType.LONG =>
          // The regex checks the untrimmed value, so " 5" is rejected. On success the original
          // text is written as given, which keeps forms such as "1.10".
          if (numberRegex.findFirstIn(value).isEmpty)
            throw new NumberFormatException(s"The value for '${valueMapping.jsonPath}' is not a valid JSON number")
          jsonGenerator.writeNumber(value)

        case ModelXmlPrimitiveType.DATE | ModelXmlPrimitiveType.TIME | ModelXmlPrimitiveType.DATETIME | ModelXmlPrimitiveType.STRING | ModelXmlPrimitiveType.BINARY =>
          // These types are written as quoted strings exactly as given, without trimming.
          jsonGenerator.writeString(value)

        case _ => throw new NotImplementedError()
      }
    }
  }

  override def writeAnyTypeValue(valueMapping: ModelValueMappingElement, value: String): Unit = {
    throw new NotImplementedError()
  }

  override def writeAttribute(valueMapping: ModelValueMappingElement, value: String): Unit = {
    throw new NotImplementedError()
  }

  override def writeAttachment(valueMapping: ModelValueMappingElement, value: String): Unit = {
    throw new NotImplementedError()
  }

  override def toInputStream: StoredByteArrayInputStream = {
    // Pushes text still buffered in the generator into outputStream, so the stream holds the
    // document's tail.
    jsonGenerator.flush()
    outputStream.toInputStream
  }

  override def toString(): String = {
    // Flushes first for the same reason as toInputStream.
    jsonGenerator.flush()
    outputStream.mkString
  }

  override def close(): Unit = {
    // The generator is closed first so it can flush into the buffer before the buffer is closed.
    jsonGenerator.close()
    outputStream.close()
  }
}
