/*
 * Builds an XPath delete request step by step, with each with-method returning a new copy, then
 * has execute hand a DeleteByXPathAction to the action manager to run synchronously in a
 * transaction.
 */
package com.dravivo.basis.component

import com.dravivo.basis.action.user.DeleteByXPathAction
import com.dravivo.basis.actionmanagement.ActionManager
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.modelstorage.ComponentModelStore
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

case class DeleteByXPathBuilder(actionManager: ActionManager,
                                connectionBus: ConnectionBus,
                                componentStore: ComponentModelStore,
                                entityType: IMetaObject,
                                constraint: Option[String] = None,
                                parameters: Map[String, Any] = Map.empty,
                                limit: Option[Long] = None) {

  /**
   * Each call replaces any earlier constraint rather than combining with it.
   */
  def withConstraint(newConstraint: String): DeleteByXPathBuilder =
    this.copy(constraint = Some(newConstraint))

  /**
   * Reusing a key overwrites its earlier value, because updated replaces existing entries.
   */
  def withParameter(key: String, value: Any): DeleteByXPathBuilder =
    this.copy(parameters = this.parameters.updated(key, value))

  /**
   * A later call replaces the earlier limit instead of keeping the smaller one.
   */
  def withLimit(newLimit: Long): DeleteByXPathBuilder =
    this.copy(limit = Some(newLimit))

  def execute(context: IContext): Boolean = {
    val action: DeleteByXPathAction = new DeleteByXPathAction(context,
      entityType,
      constraint.getOrElse(""),
      parameters,
      limit
    )(connectionBus, componentStore)
    // Runs synchronously, without events.
    actionManager.executeInTransactionSync(action, withEvents = false)
  }
}
