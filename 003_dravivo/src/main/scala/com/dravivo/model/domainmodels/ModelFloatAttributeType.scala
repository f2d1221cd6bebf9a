/*
 * Float attribute type on the shared float base, and constructing it with only a container sets
 * the id to null.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage._
import java.util.UUID

/**
 * Float attribute type
 */
class ModelFloatAttributeType(id: UUID, container: LazyContainer) extends ModelFloatAttributeTypeBase(id, container) {
	def this(container: LazyContainer) = this(null, container)

}
