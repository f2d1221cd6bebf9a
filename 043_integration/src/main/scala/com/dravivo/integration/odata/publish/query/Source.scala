/*
 * Defines a uniform read view over a datastorage Row or an IDravivoObject for publishing OData
 * query results. Source.from wraps each element, using RowSource for Left and DravivoObjectSource
 * for Right. It then drops any element whose key members the caller cannot read, so unreadable
 * keys never reach the output. Key lookup gives a single ("ID", id) pair when the entity's
 * keyMembers is Left; otherwise it gives one pair per key member with that member's content.
 */
package com.dravivo.integration.odata.publish.query

import java.util.Date

import com.dravivo.basis.value.{LongValue, PrimitiveValue}
import com.dravivo.datastorage.Row
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.DataEntity
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

trait Source {
  val entity: DataEntity
  def hasReadAccess(memberName: String): Boolean
  def toDravivoObjectSource: DravivoObjectSource
  def id: LongValue
  /**
   * True only if the model declares a changed date and the caller may read that member.
   */
  def hasChangedDate: Boolean = this.entity.model.hasChangedDate && hasReadAccess("changedDate")
  def changedDate: Option[Date]

  // Returns key value(s).
  def key: Seq[(String, Option[PrimitiveValue])] = {
    this.entity.keyMembers match {
      case Left(_) => Seq(("ID", Some(id)))
      case Right(members) => members.map(m => (m.internalName, content(m.internalName)))
    }
  }
  def content(memberName: String): Option[PrimitiveValue]
  def associatedId(associationName: String): Option[PrimitiveValue]
  def associatedObjects(association: String, associatedEntity: DataEntity): Iterator[Source]
}

object Source {
  def from(integration: InternalIntegration, context: IContext, iterator: Iterator[Either[Row, IDravivoObject]], entity: DataEntity): Iterator[Source] = {
    // The iterator is lazy, and each element whose key is unreadable yields None, which flatMap
    // skips.
    iterator.flatMap(e => Source.apply(integration, context, entity, e))
  }

  private def apply(integration: InternalIntegration,
                    context: IContext,
                    entity: DataEntity,
                    inner: Either[Row, IDravivoObject]): Option[Source] = {
    val result = inner match {
      case Left(v) => RowSource(integration, context, entity, v)
      case Right(v) => DravivoObjectSource(integration, context, entity, v)
    }

    def hasReadAccessKey(source: Source, entity: DataEntity): Boolean = {
      entity.keyMembers match {
        // A Left key is the generated id, which is always treated as readable.
        case Left(_) => true
        case Right(members) => members.forall(m => source.hasReadAccess(m.internalName))
      }
    }

    // Some then filter gives None as soon as any key member is unreadable.
    Some(result)
      .filter(o => hasReadAccessKey(o, entity))
  }
}
