package com.dravivo.databroker

import org.apache.avro.Schema

/**
 * A consumed entity: its qualified name, its attribute mapping (Dravivo attribute name -> record field name)
 * and the Avro schema of its records.
 */
case class EntityMappingsHolder(entityName: String, attributeMapping: Map[String, String], schema: Schema)
