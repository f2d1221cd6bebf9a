/*
 * Assembles a SOAP request envelope with the Axiom object model. The service's SOAP version picks
 * the envelope namespace. It creates Envelope, Header and Body elements. The request's header
 * part, the addressing headers and the body part then write into them. An empty header is dropped,
 * and the result is reparsed as a SOAP envelope. Any exception along the way, including a lookup
 * of the action's service name that fails, ends up as a failed Try.
 */
package com.dravivo.integration.actions.microflow

import java.io.StringReader

import com.dravivo.integration.model.microflows.ModelWebServiceCallAction
import com.dravivo.integration.model.webservices.ModelSoapVersion
import com.dravivo.integration.webservices.call.{ImportedWebserviceDefinition, SoapRequestInfo, UsingAddressing}
import com.dravivo.logging.ILogNode
import org.apache.axiom.om.{OMAbstractFactory, OMXMLBuilderFactory}
import org.apache.axiom.soap.SOAPEnvelope
import org.apache.axiom.soap.SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI
import org.apache.axiom.soap.SOAP12Constants.{SOAP_ENVELOPE_NAMESPACE_URI => SOAP12_ENVELOPE_NAMESPACE_URI}

import scala.util.Try

/** Builds the SOAP envelope of a call from its evaluated header and body parts and its addressing headers. */
object SOAPEnvelope {
  def apply(requestInfo: SoapRequestInfo, webserviceAction: ModelWebServiceCallAction, definition: ImportedWebserviceDefinition,
            usingAddressing: UsingAddressing, logger: ILogNode): Try[SOAPEnvelope] = Try {
    val soapVersion = definition.services(webserviceAction.serviceName).soapVersion
    val factory = OMAbstractFactory.getOMFactory
    val soapenv = factory.createOMNamespace(
      if (soapVersion == ModelSoapVersion.SOAP12) SOAP12_ENVELOPE_NAMESPACE_URI else SOAP_ENVELOPE_NAMESPACE_URI, "soapenv")
    val envelope = factory.createOMElement("Envelope", soapenv)
    val header = factory.createOMElement("Header", soapenv, envelope)
    val body = factory.createOMElement("Body", soapenv, envelope)
    requestInfo.headerPart.writeTo(header)
    usingAddressing.writeTo(header)
    requestInfo.bodyPart.writeTo(body)
    // Without this, an envelope with nothing written into its header would still carry an empty
    // Header element.
    if (!header.getChildElements.hasNext) header.detach()
    // Read back through the SOAP builder, so that header entries become header blocks
    val soapEnvelope = OMXMLBuilderFactory.createSOAPModelBuilder(new StringReader(envelope.toString)).getSOAPEnvelope
    // Axiom builds its tree lazily, so build() makes the whole reparsed envelope readable before
    // it is traced and returned.
    soapEnvelope.build()
    if (logger.isTraceEnabled) logger.trace(s"SOAP request envelope: $soapEnvelope")
    soapEnvelope
  }
}
