/*
 * A read-only row over one entry of an OData feed. Its cells are (column name, optional value)
 * pairs that ParseFeedEntry builds against the owning table's schema, and every lookup by column
 * name, index or column schema ends up as a position in that sequence. The schema, table name and
 * entity name all come from the owning FeedDataTable. apply additionally turns nested data tables
 * into plain lists of their rows.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.integration.data.odata.reader.FeedEntry
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess

import scala.jdk.CollectionConverters._

case class FeedDataRow(feedDataTable: FeedDataTable,
                       cells: Seq[(String, Option[DataCellValue])])
    extends DataRow {

  /**
   * Pairs the primary key with the schema name; the cast to A is unchecked, so a caller asking for
   * another type fails only where the value is used.
   */
  override def getPrimaryKeyValue[A] = DravivoIdentifier(primaryKey, entityName).asInstanceOf[A]

  override def getSpecificTableName: String = this.getSchema().name

  override def getMetaObjectAccessList: Option[Seq[IMetaObjectAccess]] =
    defaultMetaObjectAccessList

  override def getDataTable(): FeedDataTable = this.feedDataTable

  override def getValue[T](context: IContext, columnName: String): T =
    this.getValue(this.getColumnIndex(columnName))

  override def getValue[T](context: IContext, columnIndex: Int): T =
    this.getValue(columnIndex)

  override def getValue[T](context: IContext,
                           dataColumnSchema: IDataColumnSchema): T =
    this.getValue(context, dataColumnSchema.getIndex)

  override def hasColumn(columnName: String): Boolean =
    this.getSchema().hasColumn(columnName)

  override def getColumnIndex(columnName: String): Int =
    this.getSchema().getColumnIndex(columnName)

  override def getSchema(): FeedDataTableSchema = this.feedDataTable.schema

  /**
   * Reads the key column named by the schema as a Long; a schema with no primary key makes
   * Option.get throw NoSuchElementException.
   */
  override def primaryKey: Long =
    getSchema().primaryKey.map(p => getValue[Long](p.getIndex())).get

  private val defaultMetaObjectAccessList = None

  /**
   * With 5 cells, index 5 raises IndexOutOfBoundsException with the message [5/5].
   */
  private def getValue[T](columnIndex: Int): T =
    if (columnIndex < cells.length) {
      val (_, value) = cells(columnIndex)
      value.asJava
    } else {
      throw new IndexOutOfBoundsException(
        s"Column index out of range [$columnIndex/${cells.length}]")
    }

  /**
   * Every column is readable and none is writable, which keeps rows read-only.
   */
  override def hasReadAccess(columnIndex: Int): Boolean = true

  override def hasWriteAccess(columnIndex: Int): Boolean = false

  override def apply(columnIndex: Int): AnyRef =
    convertToRowValue(this.getValue[AnyRef](columnIndex))

  override def apply(columnName: String): AnyRef =
    convertToRowValue(this.getValue[AnyRef](getColumnIndex(columnName)))

  // nested data tables are exposed as a list of their rows
  private def convertToRowValue(value: AnyRef): AnyRef = value match {
    case dataTable: IDataTable => dataTable.getRows.asScala.toList
    case other                 => other
  }

  override def entityName: String = getSchema().name

}

/**
 * Builds the cells by parsing the entry against the table's schema, so cell order follows that
 * schema.
 */
object FeedDataRow {
  def apply(table: FeedDataTable, entry: FeedEntry): FeedDataRow = {
    new FeedDataRow(table, ParseFeedEntry(entry, table.schema))
  }
}
