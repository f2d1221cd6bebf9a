package com.dravivo.basis.connectionbus.requests

import com.dravivo.systemwideinterfaces.connectionbus.requests.{ IRetrievalSchema, ISortExpression }
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection

/**
 * What a get request retrieves: entity, attributes, association schemas and depth, paging, sorting,
 * distinct rows and aggregate rows. An amount or offset of -1 means none.
 */
trait RetrievalSchema extends IRetrievalSchema {
  def getMetaObjectName: String
  def setMetaObjectName(metaObjectName: String): Unit
  def addMetaPrimitiveName(metaPrimitiveName: String): Unit
  def getMetaPrimitiveNames: java.util.List[String]
  def getMetaAssociationSchemas: java.util.List[MetaAssociationSchema]
  def clearMetaAssociationSchemas(): Unit
  def setAssociationDepth(associationDepth: Int): Unit
  def getAmount: Long
  def setAmount(amount: Long): Unit
  def getOffset: Long
  def setOffset(offset: Long): Unit
  def addSortExpression(memberName: String, direction: SortDirection): Unit
  def getSortExpressions: java.util.List[ISortExpression]
  def isDistinct: Boolean
  def setDistinct(distinct: Boolean): Unit
  def addAggregateRowDefinition(aggregates: java.util.LinkedHashMap[String, AggregateFunction]): Unit
  def copyFrom(other: RetrievalSchema): Unit
}
