/*
 * Serves published metadata as UTF-8 XML: a subclass builds a DOM Document in createDoc, and write
 * hands it to store, which copies it into the caller's Writer. The companion object's lookups
 * throw DravivoRuntimeException instead of yielding a missing element. filterEntities and
 * filterByMicroflowAccess pass nodeList.filter a predicate that reads each node's exposed name,
 * resolves it on the published service and checks the context's access.
 */
package com.dravivo.integration.odata.publish.representation

import akka.http.scaladsl.model.{ContentType, HttpCharsets, MediaTypes}
import java.io.Writer
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.TransformerFactory
import org.w3c.dom.{Document, Element, Node, NodeList}

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{DataEntity, PublishedODataService}
import com.dravivo.integration.util.XmlUtil._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Helpers for reading published metadata XML. Lookups that find nothing throw
 * DravivoRuntimeException instead of returning null.
 */
private[representation] object AtomXmlDataModelRepresentation {
  /**
   * Searches all descendants in document order, not only direct children, so a nested element with
   * the same tag can be returned; throws only when there is no match at all.
   */
  def getFirstChildElement(element: Element, tagName: String): Element = {
    val childNodes = element.getElementsByTagName(tagName)
    if (childNodes.getLength == 0) {
      throw new DravivoRuntimeException(
        "Element " + element + " does not contain a child element with tag '" + tagName + "'."
      )
    }

    val childNode = element.getElementsByTagName(tagName).item(0)
    toElement(childNode)
  }

  /**
   * Nodes that are not elements, such as text or comments, throw instead of being cast.
   */
  def toElement(node: Node): Element = {
    node match {
      case element: Element =>
        element
      case _ =>
        throw new DravivoRuntimeException("Metadata node '" + node + "' is not valid.")
    }
  }

  def getAttributeContent(node: Node, attributeName: String): String = {
    val attributes = node.getAttributes
    val nameAttribute = attributes.getNamedItem(attributeName)
    nameAttribute.getTextContent
  }

}

private[representation] abstract class AtomXmlDataModelRepresentation(
    service: PublishedODataService,
    integration: InternalIntegration
) extends DataModelRepresentation(service, integration) {

  override def contentType: ContentType = MediaTypes.`application/xml` withCharset HttpCharsets.`UTF-8`

  def write(writer: Writer, context: IContext): Unit = {
    store(createDoc(context), writer)
  }

  protected def createDoc(context: IContext): Document

  /**
   * Each node's attributeName value is the exposed name given to entityByExposedName, and the node
   * passes only if that entity grants metadata access to the context.
   */
  protected def filterEntities(
      nodeList: NodeList,
      attributeName: String,
      entityByExposedName: String => DataEntity,
      context: IContext
  ): Unit = {
    nodeList
      .filter(contextHasMetaDataAccess(attributeName, entityByExposedName, context))
  }

  protected def filterByMicroflowAccess(nodeList: NodeList, context: IContext): Unit = {
    nodeList
      .filter(contextHasAccessToMicroflow(context))
  }

  /**
   * Curried so that supplying the first parameter list yields the Node => Boolean predicate used
   * by filterEntities.
   */
  private def contextHasMetaDataAccess(
      attributeName: String,
      entityByExposedName: String => DataEntity,
      context: IContext
  )(entityTypeNode: Node): Boolean = {
    // Get Edm entity's name
    val exposedName = AtomXmlDataModelRepresentation.getAttributeContent(entityTypeNode, attributeName)

    // Get underlying entity
    val entity = entityByExposedName(exposedName)

    // Determine whether context has metadata access
    entity.hasMetaDataAccess(context)
  }

  /**
   * The node's Name attribute is the microflow's exposed name, looked up on the service.
   */
  private def contextHasAccessToMicroflow(context: IContext)(entityTypeNode: Node): Boolean = {
    // Get microflow's name
    val exposedName = AtomXmlDataModelRepresentation.getAttributeContent(entityTypeNode, "Name")
    val publishedMicroflow = service.microflowByExposedName(exposedName)

    // Parameters without an entity are skipped and forall over none is true, so a microflow with
    // no entity parameters needs only the security check, which && evaluates first.
    def hasParameterAccess: Boolean = {
      val entityParameters = publishedMicroflow.parameters.flatMap(parameter => parameter.entity)
      entityParameters.forall(entity => entity.hasMetaDataAccess(context))
    }

    // Determine whether context has access to the microflow and entity parameters.
    service.security.hasAccess(context, publishedMicroflow.microflow) &&
      hasParameterAccess
  }

  /**
   * newTransformer with no stylesheet is the identity transform, so the DOM is copied as-is to the
   * Writer; the security feature and attributes must be set before the transformer is created.
   */
  private def store(doc: Document, writer: Writer): Unit = {
    val factory = TransformerFactory.newInstance
    factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true)
    factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "")
    factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "")
    val transformer = factory.newTransformer
    val result = new StreamResult(writer)
    val source = new DOMSource(doc)
    transformer.transform(source, result)
  }

}
