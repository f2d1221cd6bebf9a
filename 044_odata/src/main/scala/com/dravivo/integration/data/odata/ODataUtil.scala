/*
 * Works out what a published OData read needs besides its own columns: one extra column per
 * first-level $expand step, and whether any readable selected attribute is virtual.
 */
package com.dravivo.integration.data.odata

import com.dravivo.datastorage.QueryBuilder.Column
import com.dravivo.integration.data.odata.query.Expand
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.DataEntity
import com.dravivo.systemwideinterfaces.core.IContext

object ODataUtil {

  /** The extra columns a published read needs, and whether a selected attribute is virtual (then associations are retrieved too). */
  case class ColumnResult(columns: Seq[Column], hasVirtualAttribute: Boolean)

  /**
   * Each first-level expand step adds a column named after the association, with the path
   * association/associated entity; e.g. association Orders and entity Order give Column("Orders",
   * "Orders/Order"). Nested steps are not visited.
   */
  def getRequiredColumns(context: IContext, integration: InternalIntegration, publishAssociations: Boolean, entity: DataEntity,
                         selection: List[String], expand: Expand): ColumnResult = {
    val attributes = entity.getReadableAttributes(selection)(context)
    val expanded = expand.steps.map { case (association, associatedEntity, _) =>
      Column(association.internalName.toString, s"${association.internalName}/${associatedEntity.internalName}")
    }
    ColumnResult(expanded, attributes.exists(_.metaPrimitive.isVirtual))
  }
}
