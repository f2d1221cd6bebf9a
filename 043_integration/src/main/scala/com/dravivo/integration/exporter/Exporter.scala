/*
 * Turns a value, either one object or a list of objects, into an XML or JSON stream by walking an
 * export mapping tree. export settles the top-level shape. exportObject recurses through child
 * mappings and associations, and exportValue formats member values. All output goes through the
 * writer. A subclass supplies that writer, the validation and the paths. The companion picks the
 * JSON or XML subclass from the content type.
 */
package com.dravivo.integration.exporter

import java.util.Date

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.{DravivoValue, ListValue, ObjectValue}
import com.dravivo.integration.exporter.json.JsonExporter
import com.dravivo.integration.exporter.xml.XmlExporter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.mappings.{ModelElementType, ModelMappingElement, ModelObjectMappingElement, ModelValueMappingElement}
import com.dravivo.integration.model.microflows.{ModelContentType, ModelNullValueOption}
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.logging.ILogNode
import com.dravivo.shared.util.stream.StoredByteArrayInputStream
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.axiom.om.OMAbstractFactory

import scala.jdk.CollectionConverters._
import scala.util.Using

/** Walks an export mapping over the exported object(s) and hands each element to the writer. */
trait Exporter {
  val integration: InternalIntegration
  val context: IContext
  val exportMappingName: String
  protected val logger: ILogNode
  protected val writer: ExportWriter
  protected val useBinaryOptimization: Boolean
  protected def validate(): Unit
  protected def getPath(element: ModelMappingElement): Path

  protected def core: InternalCore = integration.core
  /**
   * This is lazy because exportMappingName is an abstract val set by the subclass, and a trait's
   * strict vals are initialised before it.
   */
  protected lazy val exportMapping: ModelExportMapping = integration.model.exportMappings(exportMappingName)
  /**
   * Only the first root element is used; head throws on an empty list.
   */
  protected lazy val rootMapping: ModelObjectMappingElement = exportMapping.rootMappingElements.head
  protected val initialPath: Path = Path()

  /**
   * Using.resource closes the writer even when the export throws. The stream is taken inside the
   * block, before that close.
   */
  def export(value: Option[DravivoValue], shouldValidate: Boolean): StoredByteArrayInputStream =
    Using.resource(writer) { w =>
      // If the value is missing, or is neither an object nor a list, there are no objects, so only
      // an array root's start and end get written.
      val objects = value.toSeq.flatMap {
        case o: ObjectValue => Seq(o.value)
        case l: ListValue => l.value.asScala.toSeq
        case _ => Seq.empty
      }
      // With an array root, each object is exported under the first child mapping whose entity
      // matches it. Objects that match no child are skipped.
      if (rootMapping.elementType == ModelElementType.ARRAY) {
        w.writeStartObject(rootMapping)
        objects.foreach(o => rootMapping.children.collect { case c: ModelObjectMappingElement if matches(c, o) => c }.headOption.foreach(exportObject(_, o)))
        w.writeEndObject(rootMapping)
      } else if (value.exists(_.isInstanceOf[ListValue]) && !initialPath.isEmpty) {
        w.writeStartContainer(initialPath)
        objects.foreach(exportObject(rootMapping, _))
        w.writeEndContainer()
      } else objects.foreach(exportObject(rootMapping, _))
      if (logger.isTraceEnabled()) logger.trace(s"Exported with mapping '$exportMappingName': $w")
      if (shouldValidate) validate()
      w.toInputStream
    }(_.close())

  /**
   * An element with no entity accepts any object. Otherwise core.isSubClassOf, given the element's
   * entity and the object's type, decides.
   */
  private def matches(element: ModelObjectMappingElement, o: IDravivoObject) =
    element.entity.isNullOrEmpty || core.isSubClassOf(element.entity, o.getType)

  private def exportObject(element: ModelObjectMappingElement, o: IDravivoObject): Unit = {
    writer.writeStartObject(element)
    // Value elements that are XML attributes go first, so they come out before any child content.
    // partition keeps the original order within each group.
    val (attributes, others) = element.children.partition {
      case v: ModelValueMappingElement => v.isXmlAttribute
      case _ => false
    }
    (attributes ++ others).foreach {
      case v: ModelValueMappingElement => exportValue(v, o)
      // Choice and inheritance elements export only the first alternative that matches the same
      // object, not any associated one.
      case c: ModelObjectMappingElement if c.elementType == ModelElementType.CHOICE || c.elementType == ModelElementType.INHERITANCE =>
        c.children.collectFirst { case s: ModelObjectMappingElement if matches(s, o) => s }.foreach(exportObject(_, o))
      case c: ModelObjectMappingElement =>
        val children =
          // Without an association, the child maps the same object. Otherwise it maps the objects
          // reached by the association path, filtered by the child's entity.
          if (c.association.isNullOrEmpty) Seq(o)
          else core.retrieveByPath(context, o, c.association).asScala.toSeq.filter(matches(c, _))
        // When nothing is reached, the element is skipped unless writeNull's conditions hold.
        if (children.isEmpty) writeNull(c) else children.foreach(exportObject(c, _))
    }
    writer.writeEndObject(element)
  }

  private def writeNull(element: ModelMappingElement): Unit =
    // A null is written only for a nillable element when the mapping's option is SENDASNIL; in
    // every other case the element is left out.
    if (element.nillable && exportMapping.nullValueOption == ModelNullValueOption.SENDASNIL) writer.writeNull(element)

  private def exportValue(v: ModelValueMappingElement, o: IDravivoObject): Unit = {
    // An element with no attribute counts as null. Otherwise the attribute name goes through
    // splitTakeLast(".") before it is read.
    val value: AnyRef = if (v.attribute.isNullOrEmpty) null else o.getValue(context, v.attribute.splitTakeLast("."))
    value match {
      // A null XML attribute is dropped entirely, while a null element goes through writeNull.
      case null => if (!v.isXmlAttribute) writeNull(v)
      case s => 
        val text = s match {
          // Dates become ISO-8601 instants in UTC, ending in Z.
          case d: Date => java.time.format.DateTimeFormatter.ISO_INSTANT.format(d.toInstant)
          // stripTrailingZeros then toPlainString turns 12.500 into "12.5" and 1E+3 into "1000",
          // with no exponent notation.
          case b: java.math.BigDecimal => b.stripTrailingZeros.toPlainString
          case x => x.toString
        }
        if (v.isXmlAttribute) writer.writeAttribute(v, text)
        else if (v.isContent) writer.writeValue(text)
        else writer.writeValue(v, text)
    }
  }
}

object Exporter {
  /** A JSON exporter for JSON content, else an XML exporter into a new document. */
  def apply(integration: InternalIntegration, context: IContext, mappingName: String, contentType: Option[ModelContentType]): Exporter =
    contentType match {
      case Some(ModelContentType.JSON) => new JsonExporter(integration, context, mappingName)
      // Any content type other than JSON, including none, gives an XML exporter with a fresh
      // factory and an empty map.
      case _ => new XmlExporter(integration, context, mappingName, OMAbstractFactory.getOMFactory, scala.collection.mutable.Map.empty)
    }
}
