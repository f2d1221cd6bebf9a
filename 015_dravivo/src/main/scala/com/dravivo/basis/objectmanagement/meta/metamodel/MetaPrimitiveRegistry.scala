/*
 * Pairs a primitive type with a partial function that builds object members for the meta
 * primitives it accepts.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

trait ObjectMemberFactory {
	val primitiveType: PrimitiveType
	val createMember: PartialFunction[IMetaPrimitive, DravivoObjectMember[_]]
}
