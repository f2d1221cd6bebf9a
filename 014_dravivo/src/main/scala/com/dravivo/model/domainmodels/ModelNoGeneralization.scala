/*
 * Holds a model entry whose fields carry ModelProperty names, with a companion factory that fills
 * those fields from a ModelData record keyed by the same names.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{ModelData, LazyContainer, ModelProperty}
import java.util.UUID

case class ModelNoGeneralization(id: UUID, @ModelProperty(name = "Key") key: ModelEntityKey, @ModelProperty(name = "Persistable") persistable: Boolean, @ModelProperty(name = "HasCreatedDateAttr") hasCreatedDate: Boolean, @ModelProperty(name = "HasChangedDateAttr") hasChangedDate: Boolean, @ModelProperty(name = "HasOwnerAttr") hasOwner: Boolean, @ModelProperty(name = "HasChangedByAttr") hasChangedBy: Boolean, @ModelProperty(name = "Generalization") generalization: String, container: LazyContainer) extends ModelGeneralizationBase {
}

object ModelNoGeneralization {
  /**
   * Each lookup key equals the ModelProperty name on the matching field, so renaming one without
   * the other breaks the pairing; id and container come from the caller, not from data.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelNoGeneralization = {
    new ModelNoGeneralization(id, data("Key"), data("Persistable"), data("HasCreatedDateAttr"), data("HasChangedDateAttr"), data("HasOwnerAttr"), data("HasChangedByAttr"), data("Generalization"), container)
  }
}
