/*
 * Creates StAX readers for incoming request streams from one shared XMLInputFactory, which is
 * configured once at construction so that it never resolves external entities.
 */
package com.dravivo.integration.webservices.publish.handling

import java.io.InputStream

import com.dravivo.integration.internal.InternalIntegration

import javax.xml.stream.{XMLInputFactory, XMLStreamReader}

case class XMLStreamReaderFactoryImpl(integration: InternalIntegration) extends XMLStreamReaderFactory {
  private val xmlInputFactory = XMLInputFactory.newInstance()
  // Incoming requests must not resolve external entities
  xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)

  override def create(inputStream: InputStream): XMLStreamReader = {
    xmlInputFactory.createXMLStreamReader(inputStream)
  }
}
