/*
 * Violation is an open marker; MemberViolation ties a message to the metamodel primitive it
 * concerns, with length, access and value cases below.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

trait Violation

trait MemberViolation extends Violation {
  def metaPrimitive: IMetaPrimitive
  def message: String
}

/**
 * Besides the message, it keeps the allowed and actual lengths so a caller can report both
 * numbers.
 */
case class StringLengthViolation(metaPrimitive: IMetaPrimitive, maxLength: Int, actualLength: Int, message: String) extends MemberViolation

case class MemberAccessViolation(metaPrimitive: IMetaPrimitive, message: String) extends MemberViolation

case class MemberValueViolation(metaPrimitive: IMetaPrimitive, message: String) extends MemberViolation
