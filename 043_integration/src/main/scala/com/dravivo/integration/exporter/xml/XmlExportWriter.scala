/*
 * Builds an XML tree from a sequence of export calls. Start calls create an element and push it
 * onto a stack of open containers, and end calls pop it. Value, null, attribute and attachment
 * calls add to the current parent. A new element attaches to the stack top, or to the root
 * container when the stack is empty. The result is read back through the root container, which is
 * either the supplied element or a new document.
 */
package com.dravivo.integration.exporter.xml

import com.dravivo.integration.exporter.ExportWriter
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings._
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.xml.AxiomImplicits._
import com.dravivo.integration.xml.{XmlNamespaces, XmlUtil}
import com.dravivo.shared.util.stream.StoredByteArrayInputStream
import org.apache.axiom.om.{OMElement, OMFactory}

class XmlExportWriter(val factory: OMFactory, val namespaces: collection.mutable.Map[String,String], container: Option[OMElement]) extends ExportWriter {
  private val xsi = factory.createOMNamespace(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "xsi")
  private val rootContainer = container match {
    case Some(value) => new XmlElement(value)
    case None        => XmlDocument(factory)
  }
  /**
   * Stack of open elements with the top first. It starts with the supplied element if there is
   * one, otherwise it is empty.
   */
  private var containers = container.toList

  /**
   * Throws on an empty stack, so callers need an open start call or a supplied container.
   */
  private def topContainer = containers.head
  private def xmlPath(mappingElement: ModelMappingElement) = Path.fromFullPath(mappingElement.xmlPath)

  private def createElement(path: Path): OMElement = {
    val Path(elementName, typeName) = path
    val elementQName = XmlUtil.getQName(elementName, namespaces)
    val parentElement = containers.headOption getOrElse rootContainer.element
    val element = factory.safeCreateOMElement(elementQName, parentElement)
    // With a type name, its namespace is declared on the new element and an xsi:type attribute is
    // added using the prefix resolved from the namespace map.
    typeName foreach { typeValue =>
      val typeQName = XmlUtil.getQName(typeValue, namespaces)
      Namespace(typeQName) foreach element.declareNamespace
      element.addAttribute("type", typeValue.copy(prefix = typeQName.getPrefix.toOption).mkString, xsi)
    }
    element
  }

  def writeStartContainer(path: Path): Unit = {
    val element = createElement(path)
    containers = element :: containers
  }

  def writeEndContainer(): Unit = {
    // Must pair with an earlier start call, because popping an empty stack throws.
    containers = containers.tail
  }

  def writeStartObject(mapping: ModelMappingElement): Unit = {
    val element = createElement(xmlPath(mapping))
    containers = element :: containers
  }

  def writeEndObject(mapping: ModelMappingElement): Unit = {
    containers = containers.tail
  }

  def writeNull(mapping: ModelMappingElement): Unit = {
    val element = createElement(xmlPath(mapping))
    // The nil element is not pushed, so no end call follows it.
    element.addAttribute("nil", "true", xsi)
  }

  def writeValue(value: String): Unit = {
    topContainer.setText(value)
  }

  def writeValue(valueMapping: ModelValueMappingElement, value: String): Unit = {
    val valueElement = createElement(xmlPath(valueMapping))
    valueElement.setText(value)
  }

  def writeAnyTypeValue(valueMapping: ModelValueMappingElement, value: String): Unit = {
    val valueElement = createElement(xmlPath(valueMapping))
    valueElement.addAttribute(factory.createOMAttribute("type", xsi, "xsd:string"))
    valueElement.setText(value)
  }

  def writeAttribute(valueMapping: ModelValueMappingElement, value: String): Unit = {
    val attributePath = xmlPath(valueMapping)
    val parentPath = attributePath.parentPath
    val elementQName = XmlUtil.getQName(parentPath.name, namespaces)
    val attributeQName = XmlUtil.getQName(attributePath.name, namespaces)
    val localPart = attributeQName.getLocalPart
    val ns = Namespace(attributeQName).orNull

    // The attribute goes on the top element when its local name matches the parent in the
    // attribute path. Otherwise it goes on the first child with that name, and it is dropped if
    // there is no such child. For example, with parent Order and top <Order>, it is set on the top
    // element; with top <Orders>, it is set on the first <Order> child.
    if (topContainer.getLocalName == elementQName.getLocalPart) {
      topContainer.addAttribute(localPart, value, ns)
    } else {
      val firstFoundChildElement = topContainer.getChildrenWithName(elementQName).headOption
      firstFoundChildElement foreach {
        _.addAttribute(localPart, value, ns)
      }
    }
  }

  def writeAttachment(valueMapping: ModelValueMappingElement, value: String): Unit = {
    val valueElement = createElement(xmlPath(valueMapping))
    // The value becomes the text of an xop:Include child of the new element.
    val xopElement = factory.createOMElement("Include", XmlNamespaces.XOP_SCHEMA_NAMESPACE, "xop")
    xopElement.setText(value)
    valueElement.addChild(xopElement)
  }

  def toInputStream: StoredByteArrayInputStream = rootContainer.toInputStream

  override def toString(): String = rootContainer.toString

  override def close(): Unit = rootContainer.close()
}
