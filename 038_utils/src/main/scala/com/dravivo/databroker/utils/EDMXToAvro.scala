/*
 * Converts an OData CSDL schema, either already parsed or given as XML text, into one Avro record
 * named after the schema namespace, with one field per entity type. Complex types are built first
 * into a map keyed by name, so that entity properties of those types reuse them. Other properties
 * map through edmTypeToAvro, and nullable ones become a union with null. processDependencies turns
 * each navigation property into a reference record that holds only the key of the target entity,
 * and those fields are appended to the entity's record.
 */
package com.dravivo.databroker.utils

import org.apache.avro.Schema.Type
import org.apache.avro.{Schema, SchemaBuilder}
import org.apache.olingo.commons.api.edm.provider.{
  CsdlEntityType,
  CsdlNavigationProperty,
  CsdlProperty,
  CsdlSchema
}
import org.apache.olingo.commons.api.edm.{
  EdmPrimitiveTypeKind,
  FullQualifiedName
}

import java.io.StringReader
import scala.jdk.CollectionConverters._

object EDMXToAvro {

  /**
   * Only the first schema that convertStringToEDMX returns is converted.
   */
  def convertToAvroSchema(stringSchema: String): Schema = {
    val schema = convertStringToEDMX(stringSchema)
    convertToAvroSchema(schema)
  }

  def convertToAvroSchema(csdlSchema: CsdlSchema): Schema = {
    val complexSchemas = getComplexTypes(csdlSchema)

    val avroSchema = SchemaBuilder.record(csdlSchema.getNamespace).fields
    csdlSchema.getEntityTypes.forEach(entityType => {
      val propertySchema =
        SchemaBuilder.record(entityType.getName).fields
      entityType.getProperties.forEach(property => {
        val internalSchema =
          // The lookup uses the unqualified type name, and a match reuses the complex record
          // without regard to the property's nullability. getOrElse calls setPropertySchema only
          // when there is no match.
          complexSchemas.get(property.getTypeAsFQNObject.getName).getOrElse(setPropertySchema(property))
        propertySchema
          .name(property.getName)
          .`type`(internalSchema)
          .noDefault()
      })

      // Each navigation property yields a field whose type is a record called nullField, and that
      // record holds a single field of the same name.
      val dependenciesSchemas =
        processDependencies(csdlSchema, entityType).endRecord()

      // Each dependency is wrapped in a record; lift its single inner field onto the entity
      dependenciesSchemas.getFields.forEach(field => {
        // headOption skips a wrapper that has no fields. The lifted schema is either the reference
        // record or an array of them.
        field
          .schema()
          .getFields
          .asScala
          .headOption
          .map(x => x.schema())
          .foreach { schema =>
            propertySchema
              .name(field.name())
              .`type`(schema)
              .noDefault()
          }
      })

      val finalSchema = propertySchema.endRecord
      avroSchema.name(entityType.getName).`type`(finalSchema).noDefault
    })
    avroSchema.endRecord
  }

  def convertStringToEDMX(stringSchema: String): CsdlSchema = {
    val parser = new org.apache.olingo.server.core.MetadataParser
    // Both options are set before buildEdmProvider reads the string.
    parser.recursivelyLoadReferences(true)
    parser.parseAnnotations(true)
    val reader = new StringReader(stringSchema)
    val provider = parser.buildEdmProvider(reader)

    // head throws NoSuchElementException if the provider yields no schemas.
    provider.getSchemas.asScala.head
  }

  /**
   * Properties of complex types go through setPropertySchema only, so a complex type nested inside
   * another is not looked up in this map.
   */
  def getComplexTypes(schema: CsdlSchema): Map[String, Schema] = {
    schema.getComplexTypes.asScala.map { complexType =>
      val propertySchema = SchemaBuilder.record(complexType.getName).fields
      complexType.getProperties.forEach(property => {
        propertySchema
          .name(property.getName)
          .`type`(setPropertySchema(property))
          .noDefault()
      })

      val schemaOrdered = propertySchema.endRecord()
      schemaOrdered
        .getFields
        .sort((o1, o2) => o1.name().compareTo(o2.name()))
      // The map is keyed by the unqualified name, to match the lookup in convertToAvroSchema.
      complexType.getName -> schemaOrdered
    }.toMap

  }

  def setPropertySchema(property: CsdlProperty): Schema = {
    // For example, a nullable Edm.Int32 gives the union [null, int], with null first, and a
    // non-nullable one gives plain int.
    if (property.isNullable)
      SchemaBuilder
        .builder()
        .unionOf()
        .nullType()
        .and()
        .`type`(edmTypeToAvro(property.getTypeAsFQNObject))
        .endUnion()
    else
      SchemaBuilder.builder().`type`(edmTypeToAvro(property.getTypeAsFQNObject))
  }

  /**
   * Returns an Avro primitive type name, not a schema. For example, Edm.Int16 gives int and
   * Edm.Duration gives long, while Edm.Decimal, Edm.Date and Edm.Guid fall through to string.
   */
  def edmTypeToAvro(typeName: FullQualifiedName): String = {
    EdmPrimitiveTypeKind.valueOfFQN(typeName) match {
      case EdmPrimitiveTypeKind.Boolean => Type.BOOLEAN.getName
      case EdmPrimitiveTypeKind.Byte
          | EdmPrimitiveTypeKind.SByte
          | EdmPrimitiveTypeKind.Int16
          | EdmPrimitiveTypeKind.Int32 =>
        Type.INT.getName
      case EdmPrimitiveTypeKind.Int64 | EdmPrimitiveTypeKind.Duration =>
        Type.LONG.getName
      case EdmPrimitiveTypeKind.Double       => Type.DOUBLE.getName
      case EdmPrimitiveTypeKind.Single       => Type.FLOAT.getName
      case EdmPrimitiveTypeKind.Binary       => Type.BYTES.getName
      case _                                 => Type.STRING.getName
    }
  }

  def processDependencies(
    schema: CsdlSchema,
    entityType: CsdlEntityType
  ): SchemaBuilder.FieldAssembler[Schema] = {
    // The assembler is returned open, and the caller finishes it with endRecord.
    val propertySchema = SchemaBuilder.record(schema.getNamespace).fields
    entityType.getNavigationProperties.forEach {
      (navProperty: CsdlNavigationProperty) =>
        val navPropertyName = navProperty.getName
        val navPropertyType = navProperty.getTypeFQN.getName
        val referencedEntity = schema.getEntityType(navPropertyType)
        // Only the first key property of the nearest keyed entity is used.
        val closestParentWithKey = getClosestEntityWithKey(referencedEntity, schema)
        val referencedProperty = closestParentWithKey.getProperty(
          closestParentWithKey.getKey.asScala.head.getName
        )
        // For example, a collection navigation Orders that targets Order, keyed by Id, gives
        // Orders: nullField{Orders: array of OrderReference{Id}}.
        val references = SchemaBuilder
          .record("nullField")
          .fields()

        val referencedType = edmTypeToAvro(referencedProperty.getTypeAsFQNObject)
        val referencePropertyRecord = SchemaBuilder
          .record(s"${referencedEntity.getName}Reference")
          .fields()
        // The key field is never nullable here, whatever the key property declares.
        referencePropertyRecord.name(referencedProperty.getName).`type`(referencedType).noDefault()
        val referencePropertySchema = referencePropertyRecord.endRecord()

        if (navProperty.isCollection)
          references
            .name(navPropertyName)
            .`type`(
              SchemaBuilder.array().items(SchemaBuilder.builder().`type`(referencePropertySchema))
            )
            .noDefault()
        else
          references
            .name(navPropertyName)
            .`type`(referencePropertySchema)
            .noDefault()

        propertySchema.name(navPropertyName).`type`(references.endRecord()).noDefault()
    }

    propertySchema
  }

  // Walks up the base types until an entity that declares a key is found
  @scala.annotation.tailrec
  def getClosestEntityWithKey(entity: CsdlEntityType, schema: CsdlSchema): CsdlEntityType = {
    if (entity.getKey.isEmpty)
      // The base type is resolved by its unqualified name within this same schema.
      getClosestEntityWithKey(schema.getEntityType(entity.getBaseTypeFQN.getName), schema)
    else entity
  }

  /**
   * Each entity type name is mapped to its navigation properties, and an entity with none gets an
   * empty Seq.
   */
  def getReferenceMetadata(
    csdlSchema: CsdlSchema
  ): Map[String, Seq[CsdlNavigationProperty]] = {
    csdlSchema.getEntityTypes.asScala.map { entityType =>
      entityType.getName -> entityType.getNavigationProperties.asScala.toSeq
    }.toMap
  }

}
