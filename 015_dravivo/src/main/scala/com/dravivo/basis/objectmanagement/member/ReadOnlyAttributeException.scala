/*
 * Unsupported-operation exception that also reports, as update failure info, one member-value
 * violation built from its message and primitive.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive

class ReadOnlyAttributeException(message: String, metaPrimitive: MetaPrimitive)
    extends UnsupportedOperationException(message)
    with UpdateFailureInfo {
  override def violations: Seq[Violation] = Seq(MemberValueViolation(metaPrimitive, message))
}
