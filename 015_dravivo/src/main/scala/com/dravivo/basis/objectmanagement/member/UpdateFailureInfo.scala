/*
 * Mixed into the member exceptions so a handler can read their violations as data.
 */
package com.dravivo.basis.objectmanagement.member

trait UpdateFailureInfo {

  def violations: Seq[Violation]
}
