package com.dravivo.integration.xml

import java.io.InputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Document

object DocumentBuilder {
  /** Parses a stored XML document into a DOM; external DTDs and schemas are not loaded. */
  def parse(inputStream: InputStream): Document = {
    val factory = DocumentBuilderFactory.newInstance()
    factory.setNamespaceAware(true)
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
    factory.newDocumentBuilder().parse(inputStream)
  }
}
