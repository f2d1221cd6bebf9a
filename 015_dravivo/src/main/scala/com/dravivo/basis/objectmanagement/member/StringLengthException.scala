/*
 * Signals a string that is longer than its allowed length, and reports it through
 * UpdateFailureInfo as exactly one StringLengthViolation.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.core.CoreRuntimeException

class StringLengthException(message: String, metaPrimitive: MetaPrimitive, maxLength: Int, actualLength: Int)
    extends CoreRuntimeException(message)
    with UpdateFailureInfo {
  override def violations: Seq[Violation] = Seq(StringLengthViolation(metaPrimitive, maxLength, actualLength, message))
}
