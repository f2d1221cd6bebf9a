/*
 * Element that grants access rights to a member named by an optional attribute or association.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage._

/**
 * Both member names are Options, so either one, both or neither may be present.
 */
case class ModelMemberAccess (id : UUID, @ModelProperty(name = "Attribute") attribute : Option[String], @ModelProperty(name = "Association") association : Option[String], @ModelProperty(name = "AccessRights") accessRights : ModelMemberAccessRights, container : LazyContainer) extends ModelElement {
}

object ModelMemberAccess {
  def apply (id : UUID, container : LazyContainer, data : ModelData) = {
    // The lookup keys match the @ModelProperty names, and the two names are read as optional
    // strings.
    new ModelMemberAccess(id, data[Option[String]]("Attribute"), data[Option[String]]("Association"), data[ModelMemberAccessRights]("AccessRights"), container)
  }
}
