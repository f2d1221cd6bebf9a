/*
 * Pairs a meta association with a remote name and target schema entity, and derives its OData data
 * type.
 */
package com.dravivo.integration.data.odata.querySchema

import com.dravivo.basis.util.DataType
import com.dravivo.integration.util.MetaAssociationUtil.RichMetaAssociation
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation

case class SchemaAssociation(metaAssociation: IMetaAssociation, remoteName: String, schemaEntity: SchemaEntity) {
  val name: String = metaAssociation.getName
  /**
   * A list of the target entity's name when isManySide holds for that entity; otherwise a single
   * object of it.
   */
  val dataType = if(metaAssociation.isManySide(schemaEntity.entity)) DataType.forListOf(schemaEntity.entity.getName) else DataType.forObject(schemaEntity.entity.getName)
}
