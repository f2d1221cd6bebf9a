/*
 * Builds the header and body content of an outgoing SOAP request from a microflow in two steps.
 * First, evaluate reads expressions or runs export mappings against the microflow's scope and
 * stores the result in the part. Then writeTo turns that stored state into Axiom elements under a
 * parent. Simple parts write values at slash-separated paths, mapping parts add exported elements,
 * custom parts parse a filled-in XML template, and advanced parts nest subparts under one element.
 * A part keeps the state of its last evaluate in a mutable field.
 */
package com.dravivo.integration.webservices.call.messageparts

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.time.format.DateTimeFormatter
import javax.xml.namespace.QName

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows.{ModelContentType, ModelNullValueOption, ModelWebServiceOperationAdvancedParameterMapping, ModelWebServiceOperationSimpleParameterMapping}
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow
import org.apache.axiom.om.{OMAbstractFactory, OMElement, OMXMLBuilderFactory}

import scala.collection.immutable.ListMap
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** One part (header or body) of a SOAP request: evaluated in the microflow, then written under the SOAP header or body. */
trait MessageRequestPart {
  /**
   * Must run before writeTo, which otherwise has no values to write.
   */
  def evaluate(microflow: Microflow): Unit
  /**
   * Adds to parent without removing what is already there.
   */
  def writeTo(parent: OMElement): Unit
}

object MessageRequestPart {
  private val factory = OMAbstractFactory.getOMFactory
  val XsiNamespace = "http://www.w3.org/2001/XMLSchema-instance"

  /** A path segment is "{namespace}name" or "name". */
  def qName(segment: String): QName = QName.valueOf(segment.trim)

  /**
   * Reuses the first existing child with that name, so paths "a/b" and "a/c" share one "a"
   * element. A name without namespace becomes an unqualified element. A name with a namespace gets
   * that namespace with an empty prefix, making it the default namespace.
   */
  def child(parent: OMElement, segment: String): OMElement = {
    val name = qName(segment)
    val existing = parent.getChildrenWithName(name)
    if (existing.hasNext) existing.next().asInstanceOf[OMElement]
    else if (name.getNamespaceURI.isEmpty) factory.createOMElement(name.getLocalPart, null, parent)
    else factory.createOMElement(name.getLocalPart, factory.createOMNamespace(name.getNamespaceURI, ""), parent)
  }

  /** Creates the elements of a '/'-separated path under parent and returns the last one. */
  def element(parent: OMElement, path: String): OMElement =
    // Empty segments are dropped, so "Order//Lines/" walks Order then Lines, and an empty path
    // returns parent itself.
    path.split('/').filter(_.nonEmpty).foldLeft(parent)(child)

  /**
   * Dates are written as ISO-8601 instants in UTC. Decimals are written without an exponent, so
   * 1E+3 becomes "1000".
   */
  def text(value: DravivoValue): String = value.get() match {
    case d: java.util.Date => DateTimeFormatter.ISO_INSTANT.format(d.toInstant)
    case b: java.math.BigDecimal => b.toPlainString
    case other => other.toString
  }

  /** Writes the value at path; an empty value is left out or sent as nil. */
  def writeValue(parent: OMElement, path: String, value: DravivoValue, xsdType: Option[String], nullValueOption: ModelNullValueOption): Unit =
    // An empty value with any option other than SENDASNIL writes nothing, not even the element.
    // With SENDASNIL it writes an element marked xsi:nil="true".
    if (value.nonEmpty || nullValueOption == ModelNullValueOption.SENDASNIL) {
      val element = MessageRequestPart.element(parent, path)
      val xsi = factory.createOMNamespace(XsiNamespace, "xsi")
      // xsi:type is added to nil elements too.
      xsdType.foreach(t => element.addAttribute("type", t, xsi))
      if (value.nonEmpty) element.setText(text(value)) else element.addAttribute("nil", "true", xsi)
    }

  /** The root elements of an XML text, which may hold more than one. */
  def parse(stream: InputStream): Seq[OMElement] = {
    // Building the whole tree makes it independent of the stream, which export closes right after
    // parsing.
    val root = OMXMLBuilderFactory.createOMBuilder(stream).getDocumentElement(true)
    root.build()
    Seq(root)
  }

  def parseFragment(xml: String): Seq[OMElement] = {
    // Wrapping the text in one root lets a template with several top-level elements parse as a
    // document. Only the element children are returned, so text between them is dropped.
    val root = parse(new ByteArrayInputStream(s"<fragment>$xml</fragment>".getBytes(UTF_8))).head
    root.getChildElements.asScala.map(_.asInstanceOf[OMElement]).toList
  }

  /**
   * Runs the export mapping as XML on the variable's current value, and closes the export stream
   * even when parsing fails.
   */
  def export(integration: InternalIntegration, microflow: Microflow, variable: String, mapping: String, shouldValidate: Boolean): Seq[OMElement] = {
    val value = microflow.getScope.getVariable(variable)
    val stream = integration.doExportToStream(microflow.getContext, mapping, value, shouldValidate, Some(ModelContentType.XML))
    try parse(stream) finally stream.close()
  }
}

import MessageRequestPart._

/** A simple-handling parameter: its expression and its path under the part's element. */
class SimpleMessageExpression(val expression: MxExpressionImpl, val mapping: ModelWebServiceOperationSimpleParameterMapping) {
  /**
   * Evaluates against the microflow's variables at the time of the call.
   */
  def evaluate(microflow: Microflow): DravivoValue = expression.evaluate(microflow.getContext, microflow.getScope.getVariables)
}

/** Parameters by path under the element; partEncodings gives the xsi:type of a top-level part of an encoded message. */
abstract class SimpleMessagePart(parameterMappings: ListMap[String, SimpleMessageExpression], elementName: String,
                                 partEncodings: Map[String, String], nullValueOption: ModelNullValueOption,
                                 namespaces: mutable.Map[String, String]) extends MessageRequestPart {
  /**
   * ListMap keeps the order of the parameter mappings, so values are written in that order.
   */
  private var values = ListMap.empty[String, DravivoValue]

  /**
   * Each evaluate replaces the values stored by the previous one.
   */
  def evaluate(microflow: Microflow): Unit = values = parameterMappings.map { case (path, e) => path -> e.evaluate(microflow) }

  def writeTo(parent: OMElement): Unit = if (values.nonEmpty) {
    // Without an element name, the values go directly under parent.
    val root = Option(elementName).filter(_.nonEmpty).fold(parent)(element(parent, _))
    values.foreach { case (path, value) =>
      // Every leading segment equal to elementName is dropped. With elementName "GetOrder", the
      // path "GetOrder/Number" becomes "Number", and partEncodings is looked up by its first
      // segment, "Number".
      val relative = path.split('/').filter(_.nonEmpty).dropWhile(s => Option(elementName).contains(s)).mkString("/")
      writeValue(root, relative, value, partEncodings.get(relative.takeWhile(_ != '/')), nullValueOption)
    }
  }
}

/**
 * Behaves exactly like SimpleMessagePart; the separate type marks the header part.
 */
class SimpleHeaderPart(integration: InternalIntegration, parameterMappings: ListMap[String, SimpleMessageExpression], elementName: String,
                       partEncodings: Map[String, String], nullValueOption: ModelNullValueOption, namespaces: mutable.Map[String, String])
  extends SimpleMessagePart(parameterMappings, elementName, partEncodings, nullValueOption, namespaces)

/**
 * Behaves exactly like SimpleMessagePart; the separate type marks the body part.
 */
class SimpleBodyPart(integration: InternalIntegration, parameterMappings: ListMap[String, SimpleMessageExpression], elementName: String,
                     partEncodings: Map[String, String], nullValueOption: ModelNullValueOption, namespaces: mutable.Map[String, String])
  extends SimpleMessagePart(parameterMappings, elementName, partEncodings, nullValueOption, namespaces)

/** The part as exported by an export mapping from the argument variable. */
class MappingRequestPart(integration: InternalIntegration, mappingArgumentVariableName: String, mapping: String,
                         namespaces: mutable.Map[String, String]) extends MessageRequestPart {
  private var elements = Seq.empty[OMElement]
  /**
   * The export result is never schema-validated here.
   */
  def evaluate(microflow: Microflow): Unit = elements = export(integration, microflow, mappingArgumentVariableName, mapping, shouldValidate = false)
  def writeTo(parent: OMElement): Unit = elements.foreach(parent.addChild)
}

/** The part as an XML template whose {n} parameters are filled in with the evaluated expressions. */
class CustomMessageRequestPart(integration: InternalIntegration, template: String, parameters: java.util.List[MxExpressionImpl])
  extends MessageRequestPart {
  private var xml = ""
  /**
   * Placeholders are filled by position from the evaluated parameter list.
   */
  def evaluate(microflow: Microflow): Unit = xml = MicroflowUtil.formatMessage(template,
    MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(microflow.getContext, microflow.getScope.getVariables, parameters))
  /**
   * A blank result writes nothing. Otherwise the fragment's top-level elements are added in order,
   * and malformed XML throws from the parser.
   */
  def writeTo(parent: OMElement): Unit = if (xml.trim.nonEmpty) parseFragment(xml).foreach(parent.addChild)
}

/** The part's element holding its subparts in order. */
class AdvancedMessagePart(parts: List[MessageRequestPart], elementName: String, namespaces: mutable.Map[String, String])
  extends MessageRequestPart {
  /**
   * Subparts are evaluated in list order.
   */
  def evaluate(microflow: Microflow): Unit = parts.foreach(_.evaluate(microflow))
  /**
   * An empty subpart list writes nothing, not even the element. A list of subparts that wrote
   * nothing still leaves an empty element.
   */
  def writeTo(parent: OMElement): Unit = if (parts.nonEmpty) {
    val root = Option(elementName).filter(_.nonEmpty).fold(parent)(element(parent, _))
    parts.foreach(_.writeTo(root))
  }
}

/** A parameter exported by its own export mapping. */
class AdvancedMessageXMLSubpart(integration: InternalIntegration, mappingArgumentVariableName: String, mapping: String,
                                shouldValidate: Boolean, namespaces: mutable.Map[String, String]) extends MessageRequestPart {
  private var elements = Seq.empty[OMElement]
  /**
   * Unlike MappingRequestPart, this export validates when shouldValidate is set.
   */
  def evaluate(microflow: Microflow): Unit = elements = export(integration, microflow, mappingArgumentVariableName, mapping, shouldValidate)
  def writeTo(parent: OMElement): Unit = elements.foreach(parent.addChild)
}

/** A parameter given by an expression. */
class AdvancedMessageMappingSubpart(integration: InternalIntegration, expression: MxExpressionImpl,
                                    parameterMapping: ModelWebServiceOperationAdvancedParameterMapping,
                                    nullValueOption: ModelNullValueOption, namespaces: mutable.Map[String, String]) extends MessageRequestPart {
  /**
   * Holds None until evaluate runs. After that it holds Some even for an empty value, so
   * writeValue decides between nil and leaving the element out.
   */
  private var value: Option[DravivoValue] = None
  def evaluate(microflow: Microflow): Unit = value = Some(expression.evaluate(microflow.getContext, microflow.getScope.getVariables))
  /**
   * Writes at the mapping's parameter path under parent, with no xsi:type.
   */
  def writeTo(parent: OMElement): Unit = value.foreach(writeValue(parent, parameterMapping.parameterPath, _, None, nullValueOption))
}
