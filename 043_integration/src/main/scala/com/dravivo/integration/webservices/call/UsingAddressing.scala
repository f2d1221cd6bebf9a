/*
 * Writes WS-Addressing headers into a SOAP header element when the service's model enables
 * addressing. The action comes from the operation's SOAP action and the destination from the call
 * URI.
 */
package com.dravivo.integration.webservices.call

import java.net.URI
import java.util.UUID

import com.dravivo.integration.model.webservices.{ModelOperationInfo, ModelServiceInfo}
import org.apache.axiom.om.{OMAbstractFactory, OMElement}

/** The WS-Addressing headers of a request, sent when the service uses addressing. */
case class UsingAddressing(enabled: Boolean, action: String, to: URI) {
  /**
   * When addressing is off, nothing is written.
   */
  def writeTo(header: OMElement): Unit = if (enabled) {
    val factory = OMAbstractFactory.getOMFactory
    val wsa = factory.createOMNamespace(UsingAddressing.Namespace, "wsa")
    def add(name: String, text: String): OMElement = {
      val element = factory.createOMElement(name, wsa, header)
      element.setText(text)
      element
    }
    // A null or empty SOAP action leaves out Action, while To, MessageID and ReplyTo are still
    // written.
    Option(action).filter(_.nonEmpty).foreach(add("Action", _))
    add("To", to.toString)
    // A fresh random UUID gives each call its own message id.
    add("MessageID", s"urn:uuid:${UUID.randomUUID()}")
    // ReplyTo starts empty and gets an Address child holding the anonymous address, which asks for
    // the reply on the same connection.
    factory.createOMElement("Address", wsa, add("ReplyTo", "")).setText(UsingAddressing.Anonymous)
  }
}

object UsingAddressing {
  val Namespace = "http://www.w3.org/2005/08/addressing"
  val Anonymous = s"$Namespace/anonymous"

  def apply(serviceInfo: ModelServiceInfo, operationInfo: ModelOperationInfo, uri: URI): UsingAddressing =
    UsingAddressing(serviceInfo.usingAddressing, operationInfo.soapAction, uri)
}
