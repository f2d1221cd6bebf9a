/*
 * Serializes a SOAP envelope to bytes and posts it with the content type and SOAPAction header
 * that its SOAP version and MTOM use require. Serialization errors are caught by the outer Try.
 * HttpExecutor.post's own Try is flatMapped in, so both kinds of failure reach the caller the same
 * way.
 */
package com.dravivo.integration.webservices.call

import java.io.ByteArrayOutputStream
import java.net.URI

import com.dravivo.http.{HttpExecutor, HttpHeaders, HttpResponseImpl}
import com.dravivo.integration.model.webservices.ModelSoapVersion
import org.apache.axiom.om.OMOutputFormat
import org.apache.axiom.soap.SOAPEnvelope
import org.apache.http.entity.ByteArrayEntity

import scala.util.Try

/** Posts a SOAP envelope (as MTOM when the service uses it) and hands the response to the action. */
object WebserviceHttpPost {
  def soapRequest[T](client: HttpExecutor, service: ImportedService, uri: URI, headers: HttpHeaders, soapAction: String,
                     envelope: SOAPEnvelope)(action: HttpResponseImpl => Try[T]): Try[T] = Try {
    // Every version other than SOAP12 is treated as SOAP 1.1.
    val soap11 = service.soapVersion != ModelSoapVersion.SOAP12
    val format = new OMOutputFormat
    format.setSOAP11(soap11)
    // With MTOM the output is a MIME multipart message, and isOptimized then yields the format's
    // own multipart content type.
    format.setDoOptimize(service.useMtom)
    format.setCharSetEncoding("UTF-8")
    val out = new ByteArrayOutputStream
    envelope.serialize(out, format)
    val soapActionValue = Option(soapAction).getOrElse("")
    // With action "urn:Get", SOAP 1.2 gives application/soap+xml; charset=UTF-8; action="urn:Get".
    // SOAP 1.1 gives text/xml plus a SOAPAction header of "urn:Get" in quotes. A null action
    // becomes an empty string.
    val contentType =
      if (format.isOptimized) format.getContentType
      else if (soap11) "text/xml; charset=UTF-8"
      else s"""application/soap+xml; charset=UTF-8; action="$soapActionValue""""
    val allHeaders = headers.set(HttpHeaders.`Content-Type`, contentType)
    (if (soap11) allHeaders.set(HttpHeaders.SOAPAction, s""""$soapActionValue"""") else allHeaders, new ByteArrayEntity(out.toByteArray))
  }.flatMap { case (allHeaders, entity) => HttpExecutor.post[T](client, uri, allHeaders, entity)(action) }
}
