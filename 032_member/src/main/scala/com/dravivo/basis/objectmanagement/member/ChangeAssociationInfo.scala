/*
 * Pairs a required and an optional identifier; sides lists side1, then side2 when present.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class ChangeAssociationInfo(side1: IDravivoIdentifier, side2: Option[IDravivoIdentifier]) {
  def sides: Seq[IDravivoIdentifier] = side1 :: side2.toList
}
