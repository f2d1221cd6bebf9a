/*
 * Helpers that feed record bytes and OData entity models into XPath reference lookups and Avro
 * values. Avro container bytes become one record. Dotted names are cut to their last segment,
 * entity types are searched for a key, and key maps are joined into an XPath filter. Values are
 * converted to Avro-friendly primitives. retry wraps any lookup that may yield nothing or throw.
 */
package com.dravivo.databroker.utils

import com.dravivo.databroker.model.kafka.KafkaAttribute
import org.apache.avro.file.{DataFileReader, SeekableByteArrayInput}
import org.apache.avro.generic.{GenericData, GenericDatumReader, GenericRecord}
import org.apache.commons.text.StringEscapeUtils
import org.apache.olingo.commons.api.edm.provider.{CsdlEntityType, CsdlSchema}

import java.util.Locale
import scala.io.Source
import scala.jdk.CollectionConverters._

object Utils {

  /**
   * Only the first record is read, into a record built from the writer's schema. When the data
   * holds no records, the new record is returned with no field set.
   */
  def transformByteArrayToGenericRecord(data: Array[Byte]): GenericRecord = {
    val datumReader = new GenericDatumReader[GenericRecord]()
    val reader = new DataFileReader[GenericRecord](new SeekableByteArrayInput(data), datumReader)
    val record = new GenericData.Record(reader.getSchema)
    if (reader.hasNext()) {
      reader.next(record)
    }
    record
  }

  def getEntityName(entityWithModule: String): String = {
    entityWithModule.split("\\.").last
  }

  def dravivoTypeToAvroType(valuePrimitive: Option[Any]): Option[Any] = {
    valuePrimitive match {
      case Some(x) => x match {
        // Dates become epoch milliseconds as a Long, while enums and BigDecimals become their
        // string form.
        case y if x.isInstanceOf[java.util.Date] => Some(y.asInstanceOf[java.util.Date].getTime)
        case y if x.isInstanceOf[Enum[_]] => Some(y.toString)
        case y if x.isInstanceOf[java.math.BigDecimal] => Some(y.toString)
        case y => Some(y)
      }
      case _ => None
    }
  }

  def escapeXpathQueryString(input: Any): String = {
    StringEscapeUtils.escapeXml11(input.toString)
  }

  def buildReferenceXPathQuery(entityName: String, keys: Map[String, String]): String = {
    // Each pair is prefixed with a comma and tail drops the leading one. For example, Order with
    // Map(id -> 5) gives //Order[id='5'].
    val mappedKeys = keys.foldLeft(""){(acc, key) =>
      acc+","+escapeXpathQueryString(key._1)+"='"+escapeXpathQueryString(key._2)+"'"
    }.tail

    s"//$entityName[$mappedKeys]"
  }

  def buildReferenceXPathQuery(entityName: String, entityKeyName: String, entityKeyValue: Long): String = {
    buildReferenceXPathQuery(entityName, Map(entityKeyName -> entityKeyValue.toString))
  }

  // Walks up the base types until an entity that declares a key is found
  @scala.annotation.tailrec
  def getClosestEntityWithKey(entity: CsdlEntityType, schema: CsdlSchema): CsdlEntityType = {
    if (entity.getKey.asScala.nonEmpty) {
      entity
    }
    else {
      getClosestEntityWithKey(schema.getEntityType(entity.getBaseTypeFQN.getName), schema)
    }
  }

  def getEntityKey(recordKey: String, edmxSchema: CsdlSchema): String = {
    val referencedEntityName = getEntityName(recordKey)
    val referencedEntity = edmxSchema.getEntityType(referencedEntityName)
    // Only the first key property of the closest keyed entity is used.
    getClosestEntityWithKey(referencedEntity, edmxSchema).getKey.asScala.head.getName
  }

  def readXmlFile(path: String): String = {
    val resource = getClass.getResourceAsStream(path)
    val xmlAsString = Source.fromInputStream(resource).mkString
    resource.close()
    xmlAsString
  }

  def readEdmxSchema(xmlAsString: String): CsdlSchema = {
    EDMXToAvro.convertStringToEDMX(xmlAsString)
  }

  /**
   * Each None result recurses with n - 1 until n reaches 1, so n = 3 runs fn at most twice before
   * emptyCase(None). An exception stops retrying at once and passes it to emptyCase.
   */
  def retry[K](n: Int = 3)(fn: => Option[K], emptyCase: Option[Exception] => K): K = {
    if (n > 1) {
      try {
        val result = fn
        result.getOrElse(retry[K](n - 1)(fn, emptyCase))
      } catch {
        case exception: Exception => {
          emptyCase(Some(exception))
        }
      }
    }
    else {
      emptyCase(None)
    }
  }

  def mapMetadataKeyValueToRealKey(keys: Map[String, String], attributeMapping: Map[String, String]): Map[String, String] = {
    attributeMapping
      .filter({ case (_, originalKey) =>
        // Original names are lowercased before lookup. So keys Map(id -> 7) with mapping
        // Map(orderId -> ID) yields Map(orderId -> 7), and unmatched mappings are dropped.
        keys.exists({ case (metaDataKey, _) => metaDataKey == originalKey.toLowerCase(Locale.ROOT) })
      })
      .map({ case (modifiedKey, originalKey) =>
        modifiedKey -> keys(originalKey.toLowerCase(Locale.ROOT))
      })
  }

  def attributeMappingProcess(attributes: Vector[KafkaAttribute]): Map[String, String] = {
    attributes.foldLeft(Map[String, String]())((acc, attribute) => {
      // Keys are the last dotted segment of attribute, so a.b.Id maps Id to the name. A later
      // attribute with the same segment overwrites the earlier one.
      acc ++ Map(attribute.attribute.split("\\.").last -> attribute.name)
    })
  }
}
