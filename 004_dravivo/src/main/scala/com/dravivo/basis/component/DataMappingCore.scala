/*
 * Resolves the database table and column names for entities, associations and primitive
 * attributes. Each method rejects a null argument and then delegates to the connection bus reached
 * through InternalCore's cm, so the naming rules live in the bus and not in this trait.
 */
package com.dravivo.basis.component

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

private[component] trait DataMappingCore { this: InternalCore =>

  override def getDatabaseTableName(metaObject: IMetaObject): String = {
    // A null argument throws IllegalArgumentException from require before the bus is called; the
    // other four methods follow the same pattern.
    require(metaObject != null, "IMetaObject should not be null")
    cm.connectionBus.getDatabaseTableName(metaObject)
  }

  override def getDatabaseTableName(metaAssociation: IMetaAssociation): String = {
    require(metaAssociation != null, "IMetaAssociation should not be null")
    cm.connectionBus.getDatabaseTableName(metaAssociation)
  }

  override def getDatabaseColumnName(metaPrimitive: IMetaPrimitive): String = {
    require(metaPrimitive != null, "IMetaPrimitive should not be null")
    cm.connectionBus.getDatabaseColumnName(metaPrimitive)
  }

  override def getDatabaseParentColumnName(metaAssociation: IMetaAssociation): String = {
    require(metaAssociation != null, "IMetaAssociation should not be null")
    cm.connectionBus.getDatabaseParentColumnName(metaAssociation)
  }

  override def getDatabaseChildColumnName(metaAssociation: IMetaAssociation): String = {
    require(metaAssociation != null, "IMetaAssociation should not be null")
    cm.connectionBus.getDatabaseChildColumnName(metaAssociation)
  }

}
