/*
 * Extractor that matches a microflow result with no value and builds a value response from None
 * plus any HTTP response the microflow set.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.integration.rest.publish.ResponseType

object EmptyMicroflowResultHandler extends RestMicroflowResultHandler {
  def unapply(r: MicroflowExecutionResult): Option[ResponseType] = r.value match {
    case None => Some(getValueResponse(None, r.httpResponse))
    case _    => None
  }
}
