/*
 * Computes an XPath aggregate as a Long through AggregateCalculator, with 0 as the default.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}
import org.json.JSONObject

class RetrieveXPathAggregateActionLong(creatingContext: IContext, xpath: String, override val connectionBus: ConnectionBus) extends UserAction[Long](creatingContext) with AggregateCalculator {

  setMetaInfo(new JSONObject()
    .put("type", "RetrieveXPathAggregateActionLong")
    .put("xpath", xpath)
  )

  override def executeAction(): Long =
    // Works in boxed java.lang.Long, and longValue truncates any fractional number the aggregate
    // returns.
    calculateAggregate[java.lang.Long](getContext(), xpath, 0L, n => n.longValue())
}
