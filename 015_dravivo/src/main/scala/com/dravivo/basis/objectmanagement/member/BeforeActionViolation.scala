/*
 * Wraps an event's IDravivoObject as a Violation that callers can pattern-match.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class BeforeActionViolation(eventObject: IDravivoObject) extends Violation
