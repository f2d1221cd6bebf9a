/*
 * An IllegalArgumentException that also reports, through UpdateFailureInfo, exactly one
 * MemberValueViolation built from its own message and primitive.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive

class EmptyBooleanException(message: String, metaPrimitive: MetaPrimitive) extends IllegalArgumentException(message) with UpdateFailureInfo {

  override def violations: Seq[Violation] = Seq(MemberValueViolation(metaPrimitive, message))
}
