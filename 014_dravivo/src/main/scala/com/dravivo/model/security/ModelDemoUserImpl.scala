/*
 * Demo-user model element built from loaded property values; each ModelProperty name on a field
 * must match the key that the companion's apply reads.
 */
package com.dravivo.model.security

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDemoUserImpl(
    id: UUID,
    @ModelProperty(name = "UserName") userName: String,
    @ModelProperty(name = "Password") password: String,
    @ModelProperty(name = "Entity") entity: String,
    @ModelProperty(name = "UserRoles", elementType = classOf[String]) userRoles: IndexedSeq[String],
    container: LazyContainer)
  extends ModelDemoUser

object ModelDemoUserImpl {
  /**
   * Factory with the loader's (id, container, data) shape; a key missing from data fails with
   * NoSuchElementException from the map lookup.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDemoUserImpl = ModelDemoUserImpl(id,
    data[String]("UserName"),
    data[String]("Password"),
    data[String]("Entity"),
    data[IndexedSeq[String]]("UserRoles"),
    container)
}
