/*
 * Builds a Dravivo object from an Avro GenericRecord in two passes: primitive attributes are
 * copied first, then CSDL navigation properties are turned into references by querying stored
 * objects of other consumed entities. Attribute values are read under mapped record field names
 * and converted according to each attribute's primitive type. A value that is missing or null is
 * accepted only when the CSDL schema marks the property as nullable. Failures are returned as a
 * Left holding a list of exceptions, and once an error occurs the remaining fields or references
 * are passed over without processing.
 */
package com.dravivo.databroker.utils

import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl
import com.dravivo.core.internal.ICore
import com.dravivo.databroker.ConsumerImpl.DECIMAL_SCALE
import com.dravivo.databroker.EntityMappingsHolder
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import io.debezium.time.Conversions
import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord
import org.apache.kafka.connect.data.Decimal
import org.apache.olingo.commons.api.edm.provider.{CsdlNavigationProperty, CsdlSchema}
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.util.{Date, Locale}
import scala.util.Try
import scala.jdk.CollectionConverters._

/**
  * Implementation of the interface AvroToDravivo
  */
@Component
class AvroToDravivoImpl @Activate() (
    @Reference private[this] val core: ICore
) extends AvroToDravivo {
  private val logger = core.getLogger("MaterializedView")

  override def avroRecordToDravivo(
      context: IContext,
      entityMappingsHolder: EntityMappingsHolder,
      otherEntities: Seq[EntityMappingsHolder],
      csdlSchema: CsdlSchema,
      record: GenericRecord
  ): Either[List[Exception], IDravivoObject] = {
    // A new object of the mapped entity is created here and filled by the overload that takes an
    // existing object.
    val dravivoObject =
      core.instantiate(context, entityMappingsHolder.entityName)
    avroRecordToDravivo(
      context,
      entityMappingsHolder,
      otherEntities,
      csdlSchema,
      record,
      dravivoObject
    )
  }
  /**
   * Field names are lowercased with Locale.ROOT so the lookup does not depend on the JVM's default
   * locale. A lookup that throws, such as a name the record's schema lacks, becomes None, so an
   * absent field and a null value look the same to callers.
   */
  private def getRecordValue(record: GenericRecord, fieldName: String): Option[AnyRef] =
  Try(record.get(fieldName.toLowerCase(Locale.ROOT))).fold(
    _ => None,
    Option(_))

  /**
   * Nothing is thrown here: the error is logged and returned as a Left holding exactly one
   * exception.
   */
  private def throwMissingFieldException(propertyName: String): Either[List[Exception], IDravivoObject] = {
    val exception = new IllegalArgumentException(
      s"$propertyName is a required field, value was null on the consumed record")
    logger.error(exception)
    Left(List(exception))
  }

  /**
   * Folds over the object's non-virtual declared primitives. Once the accumulator is a Left, later
   * fields are skipped and that Left is passed through unchanged.
   */
  private def processFields(
      context: IContext,
      entityMappingsHolder: EntityMappingsHolder,
      csdlSchema: CsdlSchema,
      record: GenericRecord,
      dravivoObject: IDravivoObject
  ): Either[List[Exception], IDravivoObject] =
    // Only attributes for which DravivoFilterFields.fieldAllowed returns false are copied.
    dravivoObject.getMetaObject
      .getNonVirtualDeclaredMetaPrimitives()
      .asScala
      .filter(field => !DravivoFilterFields.fieldAllowed(field.getName()))
      .foldLeft(Right(dravivoObject): Either[List[Exception], IDravivoObject]) (
        (acc, field) => {
          acc match {
            case Right(mxObject) => {
              val mappedKeyField =
              // attributeMapping pairs hold (Dravivo attribute name, record field name). Unmapped
              // attributes are read from the record under their own name.
              entityMappingsHolder.attributeMapping.find(tuple =>
                tuple._1.equals(field.getName()))
              // For example, the mapping ("Name", "customer_name") makes attribute Name read
              // record field "customer_name", while an unmapped attribute Age reads "age" after
              // lowercasing.
              def fieldName =
              mappedKeyField.map(tuple => tuple._2).getOrElse(field.getName())
              setValueToObject(
                context,
                mxObject,
                record,
                entityMappingsHolder,
                csdlSchema,
                fieldName,
                field.getName()
              )
            }
            case Left(errors) => Left(errors)
          }
        }
      )

  /**
   * Each navigation property of the object's entity is checked against the record, and a reference
   * is resolved only when the record carries a value for it.
   */
  private def processReferences(
      context: IContext,
      entityMappingsHolder: EntityMappingsHolder,
      otherEntities: Seq[EntityMappingsHolder],
      csdlSchema: CsdlSchema,
      record: GenericRecord,
      dravivoObject: IDravivoObject
  ): Either[List[Exception], IDravivoObject] = {
    val referenceFields = getReferenceMap(csdlSchema, dravivoObject.getMetaObject.getName)
    referenceFields.foldLeft(Right(dravivoObject): Either[List[Exception], IDravivoObject])((acc, pair) => {
      acc match {
        case Right(mxObject) => {
          pair match {
            case (propertyName: String,
            navProperty: CsdlNavigationProperty) =>
              // A null or absent value on a non-nullable navigation property leaves the whole
              // method through the return inside the lambda, so the remaining properties are
              // skipped.
              val fieldIsPresent = getRecordValue(record, propertyName) match {
                case Some(_) => true
                case None =>
                  val curatedEntityName = Utils.getEntityName(entityMappingsHolder.entityName)
                  if (csdlSchema
                    .getEntityType(curatedEntityName)
                    .getNavigationProperty(propertyName)
                    .isNullable) {
                    logger.info(propertyName + " is null on the consumed record")
                    false
                  } else {
                    return throwMissingFieldException(propertyName)
                  }
              }
              if (fieldIsPresent) {
                // Exceptions from solveReference, such as a referenced entity that is not being
                // consumed or a key that is not numeric, become a Left wrapped in an
                // IllegalArgumentException.
                try {
                  solveReference(
                    context,
                    entityMappingsHolder.schema.getField(propertyName),
                    otherEntities,
                    mxObject,
                    navProperty.getTypeFQN.getName,
                    record,
                    csdlSchema
                  )
                  Right(mxObject)
                } catch {
                  case exception: Exception =>
                    logger.error(exception)
                    Left(List(new IllegalArgumentException(exception)))
                }
              } else {
                Right(mxObject)
              }
          }
        }
        case Left(errors) => Left(errors)
      }
    })
  }

  override def avroRecordToDravivo(
      context: IContext,
      entityMappingsHolder: EntityMappingsHolder,
      otherEntities: Seq[EntityMappingsHolder],
      csdlSchema: CsdlSchema,
      record: GenericRecord,
      dravivoObject: IDravivoObject
  ): Either[List[Exception], IDravivoObject] = {
    // Fields are processed before references, and a field error stops reference processing. Both
    // steps change the same dravivoObject in place.
    for {
      // The result is discarded because both steps work on the same dravivoObject. Only a Left
      // matters here, and it stops reference processing.
      _ <- processFields(context, entityMappingsHolder, csdlSchema, record, dravivoObject)
      processedMxObject <- processReferences(
        context,
        entityMappingsHolder,
        otherEntities,
        csdlSchema,
        record,
        dravivoObject
      )
    } yield processedMxObject
  }

  /**
   * The record value is converted according to the primitive type declared on the object's meta
   * object for this attribute, and then stored.
   */
  private def setValueWithTypeCheck(
      context: IContext,
      dravivoObject: IDravivoObject,
      currentFieldName: String,
      recordFieldValue: AnyRef
  ): Unit =
    dravivoObject.getMetaObject
      .getMetaPrimitive(currentFieldName)
      .getType match {
      // No value is written, so the object keeps the number it already holds.
      case PrimitiveType.AutoNumber =>
      // AutoNumber values are left untouched
      case PrimitiveType.String | PrimitiveType.Enum =>
      //String / ENUM
        dravivoObject.setValue(context, currentFieldName, recordFieldValue.toString)
      // The record value is taken to be an existing hash, and it is stored as the initial hash
      // rather than passed through setValue.
      case PrimitiveType.HashString =>
      //Password / HashString
        val hashStringField = dravivoObject
          .getMember(context, currentFieldName)
          .asInstanceOf[DravivoHashStringImpl]
        hashStringField.setInitialHash(recordFieldValue.toString)
      // The record value must be a Long counting microseconds since the epoch. For example,
      // 1500000 becomes 1.5 seconds after the epoch, and Date drops any precision below a
      // millisecond.
      case PrimitiveType.DateTime =>
      //DateTime
        dravivoObject.setValue(
          context,
          currentFieldName,
          Date.from(Conversions.toInstantFromMicros(recordFieldValue.asInstanceOf[Long]))
        )
      // The bytes are read as a big-endian two's-complement unscaled integer with scale
      // DECIMAL_SCALE. With a scale of 2, the bytes 0x04 0xD2 (1234) would give 12.34.
      case PrimitiveType.Decimal =>
      //Decimal
        val schema = Decimal.builder(DECIMAL_SCALE)
        val decimalValue =
          Decimal.toLogical(schema, recordFieldValue.asInstanceOf[ByteBuffer].array)
        dravivoObject.setValue(context, currentFieldName, decimalValue)
      // The ByteBuffer's backing array is wrapped in a stream, which is what the object stores for
      // binary attributes.
      case PrimitiveType.Binary =>
      //Binary
        val arr = recordFieldValue.asInstanceOf[ByteBuffer]
        val is = new ByteArrayInputStream(arr.array());
        dravivoObject.setValue(context, currentFieldName, is)

      case _ =>
      //Integer / Long /Boolean
        dravivoObject.setValue(context, currentFieldName, recordFieldValue)
    }

  /**
   * A present value is stored and the object returned. For an absent value, the CSDL property with
   * the record field name decides the result: nullable gives Right, not nullable gives a Left, and
   * a property missing from the CSDL entity type is reported as a wrong mapping.
   */
  private def setValueToObject(
      context: IContext,
      dravivoObject: IDravivoObject,
      record: GenericRecord,
      entityMappingsHolder: EntityMappingsHolder,
      csdlSchema: CsdlSchema,
      originalName: String,
      currentFieldName: String
  ): Either[List[Exception], IDravivoObject] =
    getRecordValue(record, originalName) match {
      case Some(recordFieldValue) => {
        setValueWithTypeCheck(
          context,
          dravivoObject,
          currentFieldName,
          recordFieldValue
        )
        return Right(dravivoObject)
      }
      case None => {
        val curatedEntityName = Utils.getEntityName(entityMappingsHolder.entityName)
        return Option(
          csdlSchema
            .getEntityType(curatedEntityName)
            .getProperty(originalName)
        ).map(property => {
          if (property.isNullable) {
            logger.info(originalName + " is null on the consumed record")
            Right(dravivoObject)
          } else {
            throwMissingFieldException(originalName)
          }
        })
          .getOrElse {
            val exception: IllegalArgumentException =
              new IllegalArgumentException(
                "Wrong field mapping, attribute " + originalName + " is not in the payload"
              )
            logger.error(exception)
            Left(List(exception))
          }
      }
    }

  /**
   * The referenced object's id is written to the single reference, or the reference set, whose
   * type matches the module-qualified name. A set is replaced by a one-element list. Nothing here
   * ever reaches the caller, because a missing match and any exception are only logged.
   */
  private def setReferenceValues(
      context: IContext,
      dravivoObject: IDravivoObject,
      referenceObject: IDravivoObject,
      moduleReferenceTypeName: String,
      referenceTypeName: String,
      field: Schema.Field
  ): Unit =
    try {
      val optionalRefField = dravivoObject
        .getReferences(context)
        .asScala
        .find(x => x.referenceType == moduleReferenceTypeName)
      val optionalRefFieldSet = dravivoObject
        .getReferenceSets(context)
        .asScala
        .find(x => x.referenceType == moduleReferenceTypeName)

      optionalRefField.foreach(x => x.setValue(context, referenceObject.getId))
      optionalRefFieldSet.foreach(x => x.setValue(context, List(referenceObject.getId).asJava))
      if (optionalRefField.nonEmpty || optionalRefFieldSet.nonEmpty) {
        return
      }

      logger.error("Failed to resolve object references for entity " +
        referenceTypeName +
        ". There are no objects to reference.")
    } catch {
      case e: Exception =>
        logger.error(
          "Cannot set value of reference " + field.name,
          e
        )
    }

  /**
   * Finds the referenced object by the key value in the nested record and links it to
   * dravivoObject. If the query finds nothing, nothing is set and no error is raised.
   */
  private def solveReference(
      context: IContext,
      field: Schema.Field,
      otherEntities: Seq[EntityMappingsHolder],
      dravivoObject: IDravivoObject,
      referenceTypeName: String,
      record: GenericRecord,
      csdlSchema: CsdlSchema
  ): Unit = {
    val consumedEntity = csdlSchema.getEntityType(referenceTypeName)
    val closestEntityWithKey =
      EDMXToAvro.getClosestEntityWithKey(consumedEntity, csdlSchema)
    // For example, module "Sales" and type "Customer" give "Sales.Customer". This must equal the
    // entityName of one of otherEntities, or the lookup below throws.
    val moduleReferenceTypeName = dravivoObject.getMetaObject
      .getModuleName + "." + referenceTypeName
    // The navigation property's value is itself a nested record, which holds the referenced
    // entity's key fields.
    val genericRecord =
      record.get(field.name.toLowerCase(Locale.ROOT)).asInstanceOf[GenericRecord]
    // Find the consumed entity that this object references
    val referencedEntityFields = otherEntities
      .find(x => x.entityName.equals(moduleReferenceTypeName))
      .getOrElse(
        throw new IllegalArgumentException(
          s"Entity $referenceTypeName is not being consumed and " +
          s"references from ${dravivoObject.getType} cannot be processed"
        )
      )
    // Only the first key property of the entity returned by getClosestEntityWithKey is used, so
    // any further key parts are ignored.
    val originalKeyReference = closestEntityWithKey.getKey.asScala.headOption.map(_.getName)
    originalKeyReference.foreach(originalKeyRef => {
      // The mapping is searched by record field name to get the Dravivo attribute name used in the
      // XPath query.
      val mappingKeys = referencedEntityFields.attributeMapping
        .find(_._2.equals(originalKeyRef))

      // The key value goes through toString and then toLong, so only integer keys work. For
      // example, mapping ("CustomerId", "id") with a nested id of 42 queries CustomerId equal to
      // 42.
      val referenceQueryAndMapping =
        mappingKeys.map { case (currentKeyName, originalKeyName) =>
          (
            (currentKeyName, originalKeyName),
            Utils.buildReferenceXPathQuery(
              moduleReferenceTypeName,
              currentKeyName,
              (genericRecord.get(originalKeyName.toLowerCase(Locale.ROOT)).toString).toLong
            )
          )
        }

      referenceQueryAndMapping.foreach {
        case (_, referenceQuery) =>
          // Only the first result of the query is used, even if the query returns more than one
          // object.
          val results = core.createXPathQuery(referenceQuery).execute(context).asScala
          val referenceObject = results.headOption
          referenceObject.foreach(referenceObject => {
            setReferenceValues(
              context,
              dravivoObject,
              referenceObject,
              moduleReferenceTypeName,
              referenceTypeName,
              field
            )
          })
      }
    })
  }

  /**
   * Navigation properties are looked up by the last dot-separated part of the entity name, so
   * "Sales.Order" uses "Order". The result is keyed by property name, and toMap keeps the last
   * property when two names are the same.
   */
  private def getReferenceMap(csdlSchema: CsdlSchema, entityName: String): Map[String, CsdlNavigationProperty] = {
    val optionalEntity = entityName.split("\\.").lastOption
    val referenceMetadata = EDMXToAvro.getReferenceMetadata(csdlSchema)

    optionalEntity match {
      case Some(entity) =>
        referenceMetadata
          .getOrElse(entity, Seq.empty)
          .map(properties => properties.getName -> properties)
          .toMap
      case _ => Map.empty
    }
  }
}
