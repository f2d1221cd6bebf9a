/*
 * Holds the mutable request, retrieval-schema, parameter and result objects behind the
 * connection-bus interfaces. A get request owns a retrieval schema holding the entity name,
 * paging, attributes, sorts, association schemas and aggregate rows, plus a parameter snapshot
 * taken from a parameter map. Store requests collect objects to save. Results come back as a table
 * with a name-indexed schema whose rows hold positional values, the row's id and entity, and
 * optional access lists that decide read and write access per column.
 */
package com.dravivo.basis.connectionbus

import java.util

import com.dravivo.basis.connectionbus.data._
import com.dravivo.basis.connectionbus.requests._
import com.dravivo.basis.connectionbus.requests.types._
import com.dravivo.basis.connectionbus.requests.types.GetRequest.LockType
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema
import com.dravivo.systemwideinterfaces.connectionbus.requests.{IParameterMap, IRetrievalSchema, ISortExpression}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.meta.{IMetaObjectAccess, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** The request, schema and result types that `ConnectionBusImpl` hands out and reads. */
case class SortExpression(memberName: String, direction: SortDirection) extends ISortExpression {
  /**
   * Renders as the member name followed by the lower-cased direction name, for example "Name asc".
   */
  override def toString: String = s"$memberName ${direction.name.toLowerCase}"
}

/**
 * Mutable schema with public fields. Amount and offset stay -1 and depth stays 0 until a setter
 * changes them.
 */
class RetrievalSchemaImpl extends RetrievalSchema {
  private var metaObjectName: String = _
  var amount = -1L
  var offset = -1L
  var depth = 0
  var distinct = false
  val primitiveNames = new util.ArrayList[String]()
  val sorts = new util.ArrayList[SortExpression]()
  val associationSchemas = new util.ArrayList[MetaAssociationSchema]()
  val aggregateRows = new util.ArrayList[util.LinkedHashMap[String, AggregateFunction]]()

  override def getMetaObjectName: String = metaObjectName
  override def setMetaObjectName(name: String): Unit = metaObjectName = name
  override def getMetaPrimitiveNames: util.List[String] = primitiveNames
  override def getMetaAssociationSchemas: util.List[MetaAssociationSchema] = associationSchemas
  override def clearMetaAssociationSchemas(): Unit = associationSchemas.clear()
  override def isDistinct: Boolean = distinct
  override def setDistinct(d: Boolean): Unit = distinct = d
  override def addAggregateRowDefinition(aggregates: util.LinkedHashMap[String, AggregateFunction]): Unit = aggregateRows.add(aggregates)
  override def getAmount: Long = amount
  override def setAmount(a: Long): Unit = amount = a
  override def getOffset: Long = offset
  override def setOffset(o: Long): Unit = offset = o
  override def setAssociationDepth(d: Int): Unit = depth = d
  override def addMetaPrimitiveName(name: String): Unit = primitiveNames.add(name)
  override def addSortExpression(memberName: String, direction: SortDirection): Unit = sorts.add(SortExpression(memberName, direction))
  override def getSortExpressions: util.List[_ <: ISortExpression] = sorts
  /**
   * Copies fields only from another RetrievalSchemaImpl and silently does nothing for any other
   * implementation. Each list is cleared and refilled rather than shared, so later additions to
   * either schema do not show in the other, although the elements themselves are the same objects.
   * The casts to List[AnyRef] are needed only so that one loop can handle lists of different
   * element types.
   */
  override def copyFrom(other: RetrievalSchema): Unit = other match {
    case o: RetrievalSchemaImpl =>
      metaObjectName = o.metaObjectName; amount = o.amount; offset = o.offset; depth = o.depth; distinct = o.distinct
      Seq(primitiveNames -> o.primitiveNames, sorts -> o.sorts, associationSchemas -> o.associationSchemas, aggregateRows -> o.aggregateRows)
        .foreach { case (mine, theirs) => mine.clear(); mine.asInstanceOf[util.List[AnyRef]].addAll(theirs.asInstanceOf[util.List[AnyRef]]) }
    case _ =>
  }
  /**
   * Leaves out the distinct flag, association schemas and aggregate rows.
   */
  override def toString: String =
    s"RetrievalSchema(entity=$metaObjectName, amount=$amount, offset=$offset, depth=$depth, attributes=$primitiveNames, sort=$sorts)"
}

case class MetaAssociationSchemaImpl(getMetaAssociationName: String, getRetrievalSchema: RetrievalSchema) extends MetaAssociationSchema

/**
 * Putting a name a second time replaces the earlier value, and a collection is stored as one value
 * under its name.
 */
class ParameterMapImpl extends IParameterMap {
  val values = mutable.Map.empty[String, AnyRef]
  override def put(name: String, value: AnyRef): Unit = values(name) = value
  override def putCollection(name: String, collection: util.Collection[_]): Unit = values(name) = collection
}

abstract class GetRequestImpl extends GetRequest {
  var schema: RetrievalSchema = new RetrievalSchemaImpl
  var resultType: ResultType = ResultType.ENTITY
  var securityDisabled = false
  var accessRights = 0
  var onlyRights = false
  var lockType: LockType = GetRequest.NoLocking
  var parameters: Map[String, AnyRef] = Map.empty
  var queryTimeout = 0
  var retrieveCount = false

  override def getRetrievalSchema(): RetrievalSchema = schema
  override def setResultType(t: ResultType): Unit = resultType = t
  override def setSecurityDisabled(d: Boolean): Unit = securityDisabled = d
  override def setAccessRightsToRetrieve(r: Int): Unit = accessRights = r
  override def setRetrieveOnlyRights(r: Boolean): Unit = onlyRights = r
  override def setLockType(l: LockType): Unit = lockType = l
  override def createParameterMap(): IParameterMap = new ParameterMapImpl
  /**
   * Accepts only a ParameterMapImpl and throws ClassCastException for any other map. The values
   * are copied into an immutable map, so puts made on the map after this call are not seen by the
   * request.
   */
  override def setParameters(p: IParameterMap): Unit = parameters = p.asInstanceOf[ParameterMapImpl].values.toMap
  override def setQueryTimeout(t: Int): Unit = queryTimeout = t
  /**
   * Throws ClassCastException unless the schema also implements RetrievalSchema.
   */
  override def setRetrievalSchema(s: IRetrievalSchema): Unit = schema = s.asInstanceOf[RetrievalSchema]
  override def setRetrieveCount(c: Boolean): Unit = retrieveCount = c
}

class IdentifierGetRequestImpl extends GetRequestImpl with IdentifierGetRequest {
  val identifiers = mutable.ArrayBuffer.empty[IDravivoIdentifier]
  override def addIdentifier(identifier: IDravivoIdentifier): Unit = identifiers += identifier
}

class XPathTextGetRequestImpl(val limited: Boolean) extends GetRequestImpl with XPathTextGetRequest {
  private var query: String = _
  override def getQuery: String = query
  override def setQuery(q: String): Unit = query = q
}

class OQLTextGetRequestImpl extends GetRequestImpl with OQLTextGetRequest {
  private var query: String = _
  override def getQuery: String = query
  override def setQuery(q: String): Unit = query = q
}

class AutoNumberGetRequest(val entityName: String, val attributeName: String) extends GetRequestImpl

class StoreRequestImpl(val storeType: StoreType) extends StoreRequest {
  private val objects = new util.ArrayList[IDravivoObject]()
  var queryTimeout = 0
  override def addObject(o: IDravivoObject): Unit = objects.add(o)
  override def getObjects: util.List[IDravivoObject] = objects
  override def setQueryTimeout(t: Int): Unit = queryTimeout = t
}

/**
 * The primitive defaults to null and the primary-key flag defaults to false.
 */
case class ColumnSchema(getName: String, getIndex: Int, getMetaPrimitive: IMetaPrimitive = null, isPrimaryKey: Boolean = false) extends DataColumnSchema

class TableSchema(name: String, columns: IndexedSeq[ColumnSchema]) extends DataTableSchema {
  /**
   * If two columns share a name, toMap keeps the later one, so lookups by name reach only that
   * one, while lookups by index still reach both.
   */
  private val byName = columns.map(c => c.getName -> c).toMap
  override def getName: String = name
  override def getColumnSchemas: util.List[_ <: IDataColumnSchema] = columns.asJava
  /**
   * Returns null for an unknown name instead of throwing.
   */
  override def getColumnSchema(name: String): DataColumnSchema = byName.getOrElse(name, null)
  override def hasColumn(name: String): Boolean = byName.contains(name)
  override def getColumnCount: Int = columns.size
}

class DataTableImpl(schema: DataTableSchema, var totalCount: Long = -1) extends DataTable {
  val rows = new util.ArrayList[DataRowImpl]()
  override def getSchema(): DataTableSchema = schema
  override def getRows(): util.List[_ <: DataRow] = rows
  override def getRowCount: Int = rows.size
  /**
   * Any negative total, including the default -1, falls back to the number of rows held, so a
   * table with 3 rows and no total reports 3.
   */
  override def getTotalRowCount: Long = if (totalCount < 0) rows.size else totalCount
}

/** One row: values by the columns of its own schema (rows of one table may be of different entities). */
class DataRowImpl(table: DataTableImpl, schema: DataTableSchema, values: Array[AnyRef], id: IDravivoIdentifier, entity: String,
                  accesses: Option[Seq[IMetaObjectAccess]]) extends DataRow {
  override def getDataTable(): DataTable = table
  override def getSchema: DataTableSchema = schema
  /**
   * The cast is unchecked, so a wrong T fails only where the caller uses the value. A bad index
   * throws ArrayIndexOutOfBoundsException.
   */
  override def getValue[T](context: IContext, columnIndex: Int): T = values(columnIndex).asInstanceOf[T]
  override def getValue[T](context: IContext, columnName: String): T = getValue(context, getColumnIndex(columnName))
  /**
   * Uses the column's own index without checking that the column belongs to this row's schema.
   */
  override def getValue[T](context: IContext, column: IDataColumnSchema): T = getValue(context, column.getIndex)
  /**
   * Unlike TableSchema.getColumnSchema, an unknown name here throws IllegalArgumentException.
   */
  override def getColumnIndex(columnName: String): Int =
    Option(schema.getColumnSchema(columnName)).map(_.getIndex).getOrElse(throw new IllegalArgumentException(s"No column '$columnName'"))
  override def hasColumn(columnName: String): Boolean = schema.hasColumn(columnName)
  /**
   * Primary-key columns are always allowed. Otherwise None means no restriction and allows every
   * column, while Some(Nil) allows none. A list allows a column when at least one access grants it
   * by column name.
   */
  private def allows(columnIndex: Int, check: (IMetaObjectAccess, String) => Boolean) = {
    val column = schema.getColumnSchemas.get(columnIndex)
    column.asInstanceOf[DataColumnSchema].isPrimaryKey || accesses.forall(_.exists(check(_, column.getName)))
  }
  override def hasReadAccess(columnIndex: Int): Boolean = allows(columnIndex, _.providesReadAccess(_))
  override def hasWriteAccess(columnIndex: Int): Boolean = allows(columnIndex, _.providesWriteAccess(_))
  /**
   * Returns the identifier passed to the constructor, cast unchecked to the caller's type.
   */
  override def getPrimaryKeyValue[A]: A = id.asInstanceOf[A]
  override def getSpecificTableName: String = entity
  override def getMetaObjectAccessList: Option[Seq[IMetaObjectAccess]] = accesses
  override def entityName: String = entity
  override def apply(columnIndex: Int): AnyRef = values(columnIndex)
  override def apply(columnName: String): AnyRef = values(getColumnIndex(columnName))
}
