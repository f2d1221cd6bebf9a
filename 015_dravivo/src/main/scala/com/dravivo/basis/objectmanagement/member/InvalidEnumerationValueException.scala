/*
 * Same shape as the other value exceptions: its message and primitive become the single
 * MemberValueViolation it reports.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive

class InvalidEnumerationValueException(message: String, metaPrimitive: MetaPrimitive) extends IllegalArgumentException(message) with UpdateFailureInfo {
  override def violations: Seq[Violation] = Seq(MemberValueViolation(metaPrimitive, message))
}
