/*
 * Models one member change in an object-change action: a sealed change kind (Set, Add or Remove),
 * the member name, and the expression for the value; set, add and remove return those kinds typed
 * as ChangeType.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.languages.mxexpressions.MxExpressionImpl

object ChangeActionItem {

  sealed trait ChangeType
  object ChangeType {
    case object Set extends ChangeType
    case object Add extends ChangeType
    case object Remove extends ChangeType
  }

  def set: ChangeType = ChangeType.Set

  def add: ChangeType = ChangeType.Add

  def remove: ChangeType = ChangeType.Remove

}

final case class ChangeActionItem(changeType: ChangeActionItem.ChangeType, memberName: String, expression: MxExpressionImpl) {
  override def toString: String = s"{$changeType,$memberName=$expression}"
}
