/*
 * Computes an XPath aggregate as a Double through AggregateCalculator, with 0 as the default
 * value.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}
import org.json.JSONObject

class RetrieveXPathAggregateActionDouble(creatingContext: IContext, xpath: String, override val connectionBus: ConnectionBus) extends UserAction[Double](creatingContext) with AggregateCalculator {

  setMetaInfo(new JSONObject()
    .put("type", "RetrieveXPathAggregateActionDouble")
    .put("xpath", xpath)
  )

  override def executeAction(): Double =
    // Works in boxed java.lang.Double, so 0d is boxed and the result is unboxed to Scala's Double.
    calculateAggregate[java.lang.Double](getContext(), xpath, 0d, n => n.doubleValue())
}
