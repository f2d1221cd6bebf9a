/*
 * Matches results whose value is a primitive and returns it as the response body, keeping any
 * status and headers from the microflow's HTTP response.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.integration.rest.publish.ResponseType

object PrimitiveMicroflowResultHandler extends RestMicroflowResultHandler {
  def unapply(r: MicroflowExecutionResult): Option[ResponseType] =
    r.value collect { case value: PrimitiveValue =>
      getValueResponse(Some(value), r.httpResponse)
    }
}
