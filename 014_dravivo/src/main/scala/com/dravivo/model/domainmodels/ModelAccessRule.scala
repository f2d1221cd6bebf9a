/*
 * Builds an access rule element from stored model data. The companion's apply reads each field out
 * of a ModelData by key and passes it, with the container, to the case class constructor. The
 * constructor's ModelProperty annotations record those same keys.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage._

object ModelAccessRule {
  /**
   * Each string key given to data matches the name in the matching ModelProperty annotation.
   * Renaming one without the other separates the read path from the declared mapping.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAccessRule = ModelAccessRule(id,
    data[IndexedSeq[ModelMemberAccess]]("MemberAccesses"),
    data[IndexedSeq[String]]("AllowedUserRoles"),
    data[Boolean]("AllowCreate"),
    data[Boolean]("AllowDelete"),
    data[Option[String]]("XPathConstraint"),
    container)
}
case class ModelAccessRule(id: UUID,
                           @ModelProperty(name="MemberAccesses",elementType=classOf[ModelMemberAccess]) memberAccesses: IndexedSeq[ModelMemberAccess],
                           @ModelProperty(name="AllowedUserRoles",elementType=classOf[String]) allowedUserRoles: IndexedSeq[String],
                           @ModelProperty(name="AllowCreate") allowCreate: Boolean,
                           @ModelProperty(name="AllowDelete") allowDelete: Boolean,
                           @ModelProperty(name="XPathConstraint") xPathConstraint: Option[String],
                           container: LazyContainer) extends ModelElement
