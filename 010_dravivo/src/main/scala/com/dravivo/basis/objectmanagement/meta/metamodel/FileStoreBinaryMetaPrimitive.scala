/*
 * Base for binary meta primitives held in a ProjectModelStore, naming a key field plus optional
 * size, content-indicator and file-name fields; subclasses supply the remaining MetaPrimitive
 * members.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import com.dravivo.modelstorage.ProjectModelStore

abstract class FileStoreBinaryMetaPrimitive(val keyField: String,
                                   val sizeField: Option[String],
                                   val contentIndicatorField: Option[String],
                                   val fileNameField: Option[String],
                                   val projectModelStore: ProjectModelStore) extends MetaPrimitive {

}
