/*
 * Declares the sink that an exporter writes to, in document order. Start and end calls for
 * containers and objects come in nested pairs, with values, attributes, nulls and attachments
 * written between them.
 */
package com.dravivo.integration.exporter

import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.{ModelMappingElement, ModelValueMappingElement}
import com.dravivo.shared.util.stream.StoredByteArrayInputStream

/** Writes the elements of an export, in document order, as XML or JSON. */
trait ExportWriter {
  def writeStartContainer(path: Path): Unit
  def writeEndContainer(): Unit
  def writeStartObject(mapping: ModelMappingElement): Unit
  def writeEndObject(mapping: ModelMappingElement): Unit
  def writeNull(mapping: ModelMappingElement): Unit
  def writeValue(value: String): Unit
  def writeValue(valueMapping: ModelValueMappingElement, value: String): Unit
  def writeAnyTypeValue(valueMapping: ModelValueMappingElement, value: String): Unit
  def writeAttribute(valueMapping: ModelValueMappingElement, value: String): Unit
  def writeAttachment(valueMapping: ModelValueMappingElement, value: String): Unit
  /**
   * Exporter.export reads the result here, before close runs.
   */
  def toInputStream: StoredByteArrayInputStream
  def close(): Unit
}
