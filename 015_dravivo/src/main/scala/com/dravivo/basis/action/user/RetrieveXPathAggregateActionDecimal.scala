/*
 * Computes an XPath aggregate as a BigDecimal through AggregateCalculator, with zero as the
 * default.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}
import org.json.JSONObject
import java.math.BigDecimal

class RetrieveXPathAggregateActionDecimal(creatingContext: IContext, val xpath: String, override val connectionBus: ConnectionBus) extends UserAction[BigDecimal](creatingContext) with AggregateCalculator {

  setMetaInfo(new JSONObject()
    .put("type", "RetrieveXPathAggregateAction")
    .put("xpath", xpath)
  )

  override def executeAction(): BigDecimal =
    // Converting through the number's string form keeps the printed digits, so a Double 0.1
    // becomes 0.1 and not its long binary expansion.
    calculateAggregate[BigDecimal](getContext(), xpath, BigDecimal.valueOf(0L), n => new BigDecimal(n.toString))
}
