package com.dravivo.basis.connectionbus.requests

import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema

/**
 * What a get request retrieves beyond the public schema: entity, attributes, association schemas,
 * distinct rows and aggregate rows.
 */
trait RetrievalSchema extends IRetrievalSchema {
  def getMetaObjectName: String
  def setMetaObjectName(metaObjectName: String): Unit
  def getMetaPrimitiveNames: java.util.List[String]
  def getMetaAssociationSchemas: java.util.List[MetaAssociationSchema]
  def clearMetaAssociationSchemas(): Unit
  def isDistinct: Boolean
  def setDistinct(distinct: Boolean): Unit
  def addAggregateRowDefinition(aggregates: java.util.LinkedHashMap[String, AggregateFunction]): Unit
  def copyFrom(other: RetrievalSchema): Unit
}
