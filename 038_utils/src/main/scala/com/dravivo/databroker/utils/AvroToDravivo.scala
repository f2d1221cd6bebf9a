/*
 * Declares a conversion from an Avro GenericRecord to an IDravivoObject, driven by a context, the
 * record's entity mappings, the mappings of other entities and a CSDL schema; a Left carries the
 * collected exceptions.
 */
package com.dravivo.databroker.utils

import com.dravivo.databroker.EntityMappingsHolder
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.avro.generic.GenericRecord
import org.apache.olingo.commons.api.edm.provider.CsdlSchema

trait AvroToDravivo {

  /**
   * This overload also receives an existing IDravivoObject, which the overload below does not
   * take.
   */
  def avroRecordToDravivo(context: IContext,
                         entityMappingsHolder: EntityMappingsHolder,
                         otherEntities: Seq[EntityMappingsHolder],
                         csdlSchema: CsdlSchema,
                         record: GenericRecord,
                         dravivoObject: IDravivoObject): Either[List[Exception], IDravivoObject]

  def avroRecordToDravivo(context: IContext,
                         entityMappingsHolder: EntityMappingsHolder,
                         otherEntities: Seq[EntityMappingsHolder],
                         csdlSchema: CsdlSchema,
                         record: GenericRecord): Either[List[Exception], IDravivoObject]

}
