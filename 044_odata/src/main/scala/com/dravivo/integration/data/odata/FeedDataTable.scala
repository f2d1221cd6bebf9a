/*
 * Turns a local feed, the FeedTag sequence from the reader, into the connection bus's DataTable.
 * FeedDataTableSchema builds columns from a SchemaEntity: attributes first, then associations,
 * each association carrying the nested schema of its rows. FeedDataTable turns each FeedEntry into
 * a row and takes its total from a FeedCount tag when one is present. ParseFeedEntry fills a row's
 * cells in column order: it types text by the column's primitive and builds a nested FeedDataTable
 * for an expanded navigation.
 */
package com.dravivo.integration.data.odata

import java.math.BigDecimal

import com.dravivo.basis.connectionbus.data.{DataColumnSchema, DataTable, DataTableSchema}
import com.dravivo.integration.data.odata.querySchema.SchemaEntity
import com.dravivo.integration.data.odata.reader._
import com.dravivo.integration.data.odata.serialization.DateTimeOffsetParser
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

import scala.jdk.CollectionConverters._

/** A result column: `source` names the value in a local feed entry; an expanded association has the schema of its rows. */
case class FeedColumnSchema(name: String, index: Int, source: String, primitive: Option[IMetaPrimitive],
                            nested: Option[FeedDataTableSchema], isPrimaryKey: Boolean) extends DataColumnSchema {
  override def getName(): String = name
  override def getIndex(): Int = index
  /**
   * Association and count columns have no primitive, so they report null.
   */
  override def getMetaPrimitive: IMetaPrimitive = primitive.orNull
}

/**
 * Name lookups scan the columns in order and return the first match. A missing name gives null
 * from getColumnSchema and -1 from getColumnIndex.
 */
class FeedDataTableSchema(val name: String, val columns: Vector[FeedColumnSchema]) extends DataTableSchema {
  override def getName: String = name
  override def getColumnSchemas: java.util.List[FeedColumnSchema] = columns.asJava
  override def getColumnSchema(name: String): FeedColumnSchema = columns.find(_.getName == name).orNull
  override def hasColumn(name: String): Boolean = columns.exists(_.getName == name)
  override def getColumnCount: Int = columns.size
  def getColumnIndex(name: String): Int = columns.indexWhere(_.getName == name)
  def primaryKey: Option[FeedColumnSchema] = columns.find(_.isPrimaryKey)
}

object FeedDataTableSchema {
  /**
   * Attribute columns are named by alias and read by attribute name; association columns use the
   * association name for both and are never a key. Indexes follow position, so two attributes and
   * one association become columns 0, 1 and 2.
   */
  def apply(schemaEntity: SchemaEntity): FeedDataTableSchema = {
    val attributes = schemaEntity.attributes.map(a => (a.alias, a.name, a.primitive, None, a.isId))
    val associations = schemaEntity.associations.map(a => (a.name, a.name, None, Some(FeedDataTableSchema(a.schemaEntity)), false))
    new FeedDataTableSchema(schemaEntity.entity.getName, (attributes ++ associations).zipWithIndex.map {
      case ((alias, source, primitive, nested, pk), i) => FeedColumnSchema(alias, i, source, primitive, nested, pk)
    }.toVector)
  }
}

/** The one column of a count: the number of objects. */
object CountDataTableSchema {
  /**
   * The single column has no primitive, so ParseFeedEntry reads its value as a Long.
   */
  def apply(schemaEntity: SchemaEntity, name: String): FeedDataTableSchema =
    new FeedDataTableSchema(schemaEntity.entity.getName, Vector(FeedColumnSchema(name, 0, name, None, None, isPrimaryKey = false)))
}

/** The rows of a local feed; the total count is the feed's count when it has one. */
class FeedDataTable(val schema: FeedDataTableSchema, feed: Vector[FeedTag]) extends DataTable {
  /**
   * Rows are built on first use from FeedEntry tags only, in feed order; other tags are skipped.
   */
  private lazy val rows = feed.collect { case e: FeedEntry => FeedDataRow(this, e) }
  override def getSchema(): FeedDataTableSchema = schema
  override def getRows(): java.util.List[FeedDataRow] = rows.asJava
  override def getRowCount: Int = rows.size
  /**
   * A feed carrying FeedCount(40) with 10 entries reports 40; without a count tag it reports 10.
   */
  override def getTotalRowCount: Long = feed.collectFirst { case FeedCount(n) => n }.getOrElse(rows.size.toLong)
}

/** The cells of an entry in the column order of the schema, each value typed by its attribute. */
object ParseFeedEntry {
  /**
   * No primitive (such as a count column), Long and AutoNumber parse as Long, and text that is not
   * a number throws. DateTime text that cannot be parsed gives null. String and any other type
   * keep the raw text.
   */
  private def typed(column: FeedColumnSchema, text: String): DataCellValue = column.primitive.map(_.getType) match {
    case None | Some(PrimitiveType.Long | PrimitiveType.AutoNumber) => java.lang.Long.valueOf(text.toLong)
    case Some(PrimitiveType.Integer)                                => Integer.valueOf(text.toInt)
    case Some(PrimitiveType.Boolean)                                => java.lang.Boolean.valueOf(text)
    case Some(PrimitiveType.Decimal)                                => new BigDecimal(text)
    case Some(PrimitiveType.DateTime)                               => DateTimeOffsetParser.parse(text).map(new java.util.Date(_)).orNull
    case _                                                          => text
  }

  /**
   * A column finds the first entry value whose name equals its source, so absent values and null
   * properties give None. A navigation gives a nested table only when the column has a nested
   * schema.
   */
  def apply(entry: FeedEntry, schema: FeedDataTableSchema): Seq[(String, Option[DataCellValue])] = schema.columns.map { column =>
    column.getName -> entry.values.find(_.name == column.source).flatMap {
      case EntryValueProperty(_, value)      => value.map(typed(column, _))
      case EntryValueNavigation(_, entries) => column.nested.map(new FeedDataTable(_, entries))
    }
  }
}
