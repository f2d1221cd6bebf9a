/*
 * Signals refused member access as a SecurityRuntimeException that also reports one
 * MemberAccessViolation holding its primitive and message.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.core.objectmanagement.SecurityRuntimeException

class MemberAccessDeniedException(message: String, metaPrimitive: MetaPrimitive) extends SecurityRuntimeException(message) with UpdateFailureInfo {

  override def violations: Seq[Violation] = Seq(MemberAccessViolation(metaPrimitive, message))
}
