/*
 * Serialises a published microflow's return value as a SOAP 1.1 response to the runtime response
 * writer. writeMicroflowResult opens the envelope and body, then writeResult chooses a path by the
 * result's shape. Lists and single objects go through writeObject, which walks the operation's
 * data members and recurses through writeAssociation for nested entities. Every other result, and
 * every attribute value, goes through writePrimitive. When a required value is missing,
 * writePrimitive throws CannotBeNullException, and callers turn it into a "Server"
 * WebserviceException that adds context about the element.
 */
package com.dravivo.integration.webservices.publish.handling

import java.math.BigDecimal

import com.dravivo.basis.value._
import com.dravivo.core.CoreException
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute, ModelDataMember, ModelPublishedOperation}
import com.dravivo.integration.util.DravivoObjectUtil.RichDravivoObject
import com.dravivo.integration.util.DravivoValueUtil.{RichDravivoValue, RichPrimitiveValue}
import com.dravivo.integration.util.ReleasableUtil.OptionOfDravivoValueIsReleasable
import com.dravivo.integration.util.NumericFormatter
import com.dravivo.integration.xml.{XMLStreamWriterWrapper, XmlNamespaces}
import com.dravivo.integration.{IntegrationConstants, WebserviceException}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType, IDravivoIdentifier, IDravivoObject}
import com.dravivo.util.paths.AttributePath
import javax.xml.stream.{FactoryConfigurationError, XMLStreamException}

import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * optimizedOutput is read only by writeWrapped, where it decides whether associated objects get an
 * enclosing collection element.
 */
case class ResultWriter(integration: InternalIntegration, response: IMxRuntimeResponse, optimizedOutput: Boolean) {
  private val logger: ILogNode = integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName)

  /**
   * Converts stream and factory errors into "Server" WebserviceExceptions. wrapper.close() sits
   * after the try, so it is reached only when writing finished without an exception.
   */
  def writeMicroflowResult(context: IContext, result: Option[DravivoValue], operation: ModelPublishedOperation, targetNamespace: String): Unit = {
    val operationName: String = operation.name

    val wrapper = new XMLStreamWriterWrapper(logger, operationName, response.getWriter)

    try {
      wrapper.writeStartDocument()
      wrapper.writeStartElement("soap:Envelope")
      wrapper.writeNamespace("xsd", XmlNamespaces.XSD_SCHEMA_NAMESPACE)
      wrapper.writeNamespace("xsi", XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE)
      wrapper.writeNamespace("soap", XmlNamespaces.SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE)
      // The "tns" prefix bound here is the one writeResult uses for the "<operation>Response"
      // element.
      wrapper.writeNamespace("tns", targetNamespace)

      wrapper.writeStartElement("soap:Body")

      writeResult(wrapper, context, result, operation)

      // These two calls close soap:Body and then soap:Envelope, in the reverse of the order they
      // were opened.
      wrapper.writeEndElement()
      wrapper.writeEndElement()
      wrapper.writeEndDocument()
    } catch {
      case e: XMLStreamException =>
        throw new WebserviceException("Server",
          String.format("Error writing xml to stream for operation '%s'",
            operationName),
          e)
      case e: FactoryConfigurationError =>
        throw new WebserviceException("Server", "Trouble creating xmlstream factory", e)
    }

    wrapper.close()
  }

  /**
   * For an operation named "GetOrders", this writes tns:GetOrdersResponse. A microflow with no
   * return type gets an empty response element. Each object in a list becomes its own
   * entityExposedName element, so an empty list also leaves the response element empty.
   */
  private def writeResult(writer: XMLStreamWriterWrapper, context: IContext, result: Option[DravivoValue], operation: ModelPublishedOperation): XMLStreamWriterWrapper = {
    val resultElementName: String = operation.entityExposedName
    val returnType: IDataType = integration.core.getReturnType(operation.microflow)
    val members: IndexedSeq[ModelDataMember] = operation.dataEntity.childMembers

    try {
      writer.writeStartElement("tns:" + operation.name + "Response")
      if (!returnType.isNothing) {
        result match {
          case Some(listValue: ListValue) =>
            listValue.value.asScala.foreach { mxObject: IDravivoObject =>
              writeObject(writer, context, mxObject, members, resultElementName, operation.name)
            }
          case Some(objectValue: ObjectValue) =>
            writeObject(writer, context, objectValue.value, members, resultElementName, operation.name)
          // This branch covers None, primitive values, and any other value kind. collectFirst
          // turns non-primitives into None, so writePrimitive's optional and nillable rules decide
          // the output for them.
          case _ =>
            writePrimitive(writer, resultElementName, result.collectFirst { case pv: PrimitiveValue => pv }, operation.returnTypeIsOptional, operation.returnTypeIsNillable)
        }
      }
      writer.writeEndElement()
    } catch {
      case ne: CannotBeNullException =>
        throw new WebserviceException("Server", s"Unexpected null result for element $resultElementName", ne)
    }
  }

  /**
   * Child elements appear in the order of the members sequence, attributes and associations
   * interleaved as the model lists them.
   */
  private def writeObject(writer: XMLStreamWriterWrapper, context: IContext, mxObject: IDravivoObject, members: IndexedSeq[ModelDataMember], resultElementName: String, operationName: String): Unit = {
    writer.writeStartElement(resultElementName)
    members.foreach {
      case dataAttribute: ModelDataAttribute =>
        writeAttribute(writer, context, mxObject, dataAttribute, operationName)
      case dataAssociation: ModelDataAssociation =>
        writeAssociation(writer, context, mxObject, dataAssociation, operationName)
    }
    writer.writeEndElement()
  }

  private def writeAttribute(
                              writer: XMLStreamWriterWrapper,
                              context: IContext,
                              mxObject: IDravivoObject,
                              dataAttribute: ModelDataAttribute,
                              operationName: String): Unit = {
    // Content is read by the bare attribute name taken from the model's attribute path.
    val attributeName: String = AttributePath.attributeName(dataAttribute.attribute)

    // Using.resource releases the fetched value once it has been written, even if writing throws.
    // A value that is not primitive is treated as absent.
    Using.resource(mxObject.getContent(integration.core, context, attributeName)) { value: Option[DravivoValue] =>
      try writePrimitive(writer, dataAttribute.exposedName, value.collect { case p: PrimitiveValue => p }, dataAttribute.isOptional, dataAttribute.isNillable) catch {
        case ne: CannotBeNullException =>
          val errorMessage = "Attribute '" + dataAttribute.exposedName + "' is neither optional nor nillable " + "but mapped value '" + mxObject.getType + "." + dataAttribute.attribute + "' is null for operation '" + operationName + "'"
          throw new WebserviceException("Server", errorMessage, ne)
        // An IOException here comes from reading binary FileDocument content while the value is
        // written.
        case e: java.io.IOException =>
          throw new WebserviceException("Server", "Error reading binary data from FileDocument", e)
      }
    }
  }

  /**
   * Core failures during retrieval surface as a "Server" WebserviceException. Nested objects are
   * written through writeObject with the association's own child members.
   */
  private def writeAssociation(writer: XMLStreamWriterWrapper, context: IContext, mxObject: IDravivoObject, dataAssociation: ModelDataAssociation, operationName: String): Unit = try {
    val association = dataAssociation.association

    // Retrieve directly through the reference value(s) where possible, otherwise by path
    val associatedObjects: Seq[IDravivoObject] =
      mxObject.getMembers(context).asScala.get(association) match {
        // A single reference can hold null. Option turns that into an empty vector rather than a
        // lookup of a null id.
        case Some(_: DravivoObjectReference) =>
          Option(mxObject.getValue(context, association))
            .map(x => integration.core.retrieveId(context, x.asInstanceOf[IDravivoIdentifier]))
            .toVector
        // A reference set's ids are fetched in a single retrieveIdList call, and a null list
        // yields no objects.
        case Some(_: DravivoObjectReferenceSet) =>
          Option(mxObject.getValue(context, association)) match {
            case Some(ids) =>
              integration.core.retrieveIdList(context, ids.asInstanceOf[java.util.List[IDravivoIdentifier]])
                .asScala
                .toVector
            case None =>
              Vector()
          }
        // Used when the object's member map has no entry for the association, or the entry is
        // neither reference kind.
        case _ =>
          integration.core.retrieveByPath(context, mxObject, association)
            .asScala
            .toVector
      }

    val childMembers = dataAssociation.childMembers
    // Nothing is written when no objects are associated, not even the wrapper element.
    if (associatedObjects.nonEmpty) {
      writeWrapped(writer, dataAssociation.exposedName) { writer =>
        associatedObjects.foreach { associatedObject =>
          writeObject(writer, context, associatedObject, childMembers, dataAssociation.exposedItemName, operationName)
        }
      }
    }
  } catch {
    case ce: CoreException =>
      throw new WebserviceException("Server", "Error while retrieving associated objects for constructing the result", ce)
  }

  /**
   * Association "Lines" with item name "Line" yields <Lines><Line/><Line/></Lines> normally. With
   * optimizedOutput it yields just <Line/><Line/> under the parent object.
   */
  private def writeWrapped(writer: XMLStreamWriterWrapper, elementName: String)(body: XMLStreamWriterWrapper => Unit): Unit = {
    if (optimizedOutput) {
      body(writer)
    } else {
      val started = writer.writeStartElement(elementName)
      body(started)
      writer.writeEndElement()
    }
  }

  /**
   * Strings go out as CDATA, decimals through NumericFormatter, and other primitives as their
   * mkString text. The None cases are checked nillable first, so a value both nillable and
   * optional gets xsi:nil="true" rather than being omitted.
   */
  def writePrimitive(writer: XMLStreamWriterWrapper, resultElementName: String, result: Option[PrimitiveValue], optional: Boolean, nillable: Boolean): Unit = {
    result match {
      case Some(stringValue: StringValue) =>
        writeCData(writer, stringValue.value, resultElementName)
      case Some(decimalValue: DecimalValue) =>
        val value: BigDecimal = decimalValue.value
        // The integration's rounding mode is matched to the Scala enumeration by name, so the two
        // sets of names must agree, or withName throws.
        writeCharacters(writer, NumericFormatter.formatDecimal(value, -1, -1, scala.math.BigDecimal.RoundingMode.withName(integration.roundingMode.name)), resultElementName)
      case Some(otherValue: PrimitiveValue) =>
        writeCharacters(writer, otherValue.mkString, resultElementName)
      case None if nillable =>
        writer
          .writeStartElement(resultElementName)
          .writeAttribute(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "nil", "true")
          .writeEndElement()
      case None if optional =>
      // Do nothing
      case None =>
        throw new CannotBeNullException
    }
  }

  private def writeCharacters(writer: XMLStreamWriterWrapper, value: String, resultElementName: String): Unit = {
    writer
      .writeStartElement(resultElementName)
      .writeCharacters(value)
      .writeEndElement()
  }

  /**
   * Writes the value inside one element as one or more CDATA sections, so markup characters need
   * no entity escaping.
   */
  private def writeCData(writer: XMLStreamWriterWrapper, value: String, resultElementName: String): Unit = {
    writer
      .writeStartElement(resultElementName)

    // Of course any ]]> that exists in the value must ALSO be escaped.
    // We do this by ending the CDATA after the "]]", and starting the next CDATA block with the end-tag-sign.
    if (value.contains("]]>")) {
      // The -1 limit keeps empty pieces. "]]>x" therefore splits to ["", "x"], and the leading
      // "]]" still gets written.
      val split = value.split("]]>", -1)
      // Example: "a]]>" splits to ["a", ""], giving "<![CDATA[a]]]]><![CDATA[>]]>". Trailing empty
      // pieces are kept, so every "]]>" is covered.
      split.zipWithIndex.foreach { case (part, i) =>
        // Trace for "x]]>y": the split gives ["x", "y"], written as "x]]" then ">y". Every "]]>"
        // is thus broken across two CDATA sections.
        val head = if (i == 0) "" else ">"
        val tail = if (i == split.length - 1) "" else "]]"
        writer.writeCData(head + part + tail)
      }
    } else {
      writer.writeCData(value)
    }
    writer.writeEndElement()
  }
}
