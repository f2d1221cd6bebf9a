/*
 * Pairs the header and body parts of one SOAP request. The companion builds them from the
 * operation and the microflow's call action.
 */
package com.dravivo.integration.webservices.call

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows.ModelWebServiceCallAction
import com.dravivo.integration.model.webservices.ModelOperationInfo
import com.dravivo.integration.webservices.call.messageparts.MessageRequestPart

import scala.collection.mutable
import scala.util.Try

/** The header and body parts of one SOAP request, sharing one namespace table. */
class SoapRequestInfo(val namespaces: mutable.Map[String, String], val headerPart: MessageRequestPart, val bodyPart: MessageRequestPart)

object SoapRequestInfo {
  /**
   * Delegates to SoapRequestInfoBuilder, so any build failure comes back as a Failure rather than
   * a thrown exception.
   */
  def apply(integration: InternalIntegration, operationInfo: ModelOperationInfo, webserviceAction: ModelWebServiceCallAction): Try[SoapRequestInfo] =
    new SoapRequestInfoBuilder(integration, operationInfo, webserviceAction).build()
}
