/*
 * Builds a generalization record from stored model data: the companion's apply reads five Boolean
 * flags and one String under fixed keys and passes them, with id and container, to the case class.
 * The case class meets ModelGeneralizationBase's abstract members through its same-named
 * constructor fields.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

object ModelGeneralization {
  /**
   * Argument order must follow the constructor: the five Booleans share one type, so swapping two
   * reads still compiles but fills the wrong flag.
   */
  def apply(id: UUID, container: com.dravivo.modelstorage.LazyContainer, data: com.dravivo.modelstorage.ModelData): ModelGeneralization =
    new ModelGeneralization(
      id,
      data[Boolean]("Persistable"),
      data[Boolean]("HasCreatedDateAttr"),
      data[Boolean]("HasChangedDateAttr"),
      data[Boolean]("HasOwnerAttr"),
      data[Boolean]("HasChangedByAttr"),
      data[String]("Generalization"),
      container
    )
}

case class ModelGeneralization(
                                override val id: UUID,
                                @com.dravivo.modelstorage.ModelProperty(name = "Persistable") persistable: Boolean,
                                @com.dravivo.modelstorage.ModelProperty(name = "HasCreatedDateAttr") hasCreatedDate: Boolean,
                                @com.dravivo.modelstorage.ModelProperty(name = "HasChangedDateAttr") hasChangedDate: Boolean,
                                @com.dravivo.modelstorage.ModelProperty(name = "HasOwnerAttr") hasOwner: Boolean,
                                @com.dravivo.modelstorage.ModelProperty(name = "HasChangedByAttr") hasChangedBy: Boolean,
                                @com.dravivo.modelstorage.ModelProperty(name = "Generalization") generalization: String,
                                override val container: com.dravivo.modelstorage.LazyContainer
                              )
  extends ModelGeneralizationBase {
}
