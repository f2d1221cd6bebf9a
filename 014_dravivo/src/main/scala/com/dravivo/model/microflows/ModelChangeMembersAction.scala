/*
 * Describes actions that apply a sequence of member changes, with refresh and commit settings.
 */
package com.dravivo.model.microflows

trait ModelChangeMembersAction extends ModelMicroflowAction {
  def items: IndexedSeq[ModelMemberChange]

  def refreshInClient: Boolean

  def commit: ModelCommitEnum
}
