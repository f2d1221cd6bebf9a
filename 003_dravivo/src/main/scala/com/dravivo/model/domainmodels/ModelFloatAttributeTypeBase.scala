/*
 * Abstract float-family base that exposes id and container as public vals, where id may be null.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage._
import java.util.UUID

/**
 * Float attribute type
 */
abstract class ModelFloatAttributeTypeBase(val id: UUID, val container: LazyContainer) extends ModelDecimalAttributeTypeBase {
	def this(container: LazyContainer) = this(null, container)

}
