/*
 * Defines a message wrapper that carries metadata and optional raw payload bytes, plus a factory
 * for an avro4s Kafka serde for it.
 */
package com.dravivo.databroker.utils

import com.sksamuel.avro4s.{AvroNamespace, DataFormat}
import com.sksamuel.avro4s.kafka.GenericSerde
import shapeless.{:+:, CNil}

object DravivoWrapper {
  /**
   * Each metadata value is either a single string or a string-to-string map.
   */
  type StringMap = String :+: Map[String, String] :+: CNil

  def instantiateGenericSerde(): GenericSerde[DravivoWrapper] = {
    new com.sksamuel.avro4s.kafka.GenericSerde[DravivoWrapper](DataFormat)
  }
}

/**
 * Sets the Avro schema namespace for this record.
 */
@AvroNamespace("com.dravivo.databroker")
case class DravivoWrapper(metadata: Map[String, DravivoWrapper.StringMap], payload: Option[Array[Byte]])
