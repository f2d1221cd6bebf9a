/*
 * Adapts one datastorage Row to the Source interface, reading the id, member contents, changed
 * date and associations directly from the row. Read checks are skipped for every member when the
 * project security level is CHECKNOTHING; otherwise they go to the row's own read rights.
 * Associated rows are wrapped again through Source.from, so nested results get the same key-access
 * filtering.
 */
package com.dravivo.integration.odata.publish.query

import java.util.Date

import com.dravivo.basis.value.{LongValue, PrimitiveValue}
import com.dravivo.datastorage.Row
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.DataEntity
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.RowUtil.RichRow
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.systemwideinterfaces.core.IContext

case class RowSource(integration: InternalIntegration, context: IContext, entity: DataEntity, row: Row) extends Source {
  /**
   * Evaluated once when the instance is built, so a later change to the project's security level
   * does not affect this source.
   */
  private val checkSecurity = integration.projectStore.getSecurity.securityLevel != ModelSecurityLevel.CHECKNOTHING

  override def hasReadAccess(memberName: String): Boolean =
    !checkSecurity || row.hasReadRights(memberName)

  override def toDravivoObjectSource: DravivoObjectSource =
    DravivoObjectSource(integration, context, entity, integration.dataStorageConverters.asDravivoObject(context, row))

  override def id: LongValue = LongValue.of(row.primaryKey())

  /**
   * Reads the column only when the model declares a changed date and it is readable; otherwise the
   * result is None.
   */
  override def changedDate: Option[Date] = if (hasChangedDate) row("changedDate").as[Date] else None

  override def content(memberName: String): Option[PrimitiveValue] = PrimitiveValue(row(memberName))

  override def associatedId(associationName: String): Option[PrimitiveValue] = {
    // Only the first associated row is used, and its first column is cast to Long as the id; an
    // empty list makes head throw NoSuchElementException.
    row(associationName).as[List[Row]].map(v => LongValue.of(v.head(0).asInstanceOf[Long]))
  }

  override def associatedObjects(association: String, associatedEntity: DataEntity): Iterator[Source] = {
    val rows = row.associatedObjects(association, associatedEntity.internalName)
    Source.from(integration, context, rows.map(Left(_)).iterator, associatedEntity)
  }
}
