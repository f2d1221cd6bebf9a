/*
 * Exports data under a named export mapping as XML built with an Axiom factory, optionally inside
 * an existing container element. It supplies Exporter with an XML writer, an MTOM flag, a starting
 * path, schema validation and path lookup from each element's XML path.
 */
package com.dravivo.integration.exporter.xml

import com.dravivo.integration.exporter.{ExportWriter, Exporter}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.integration.IntegrationConstants._
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.ModelMappingElement
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.xml.XmlValidator
import com.dravivo.integration.internal.InternalIntegration
import org.apache.axiom.om.{OMElement, OMFactory}

import scala.collection.mutable

class XmlExporter(
  val integration: InternalIntegration,
  val context: IContext,
  val exportMappingName: String,
  factory: OMFactory,
  namespaces: mutable.Map[String, String],
  container: Option[OMElement] = None
) extends Exporter {

  protected override val logger = core.getLogger(XmlExportLogNodeName)

  protected override val writer: ExportWriter = new XmlExportWriter(factory, namespaces, container)

  /**
   * True only when the model has a consumed web service for the mapping's imported service and it
   * uses MTOM; otherwise false.
   */
  protected override val useBinaryOptimization: Boolean = integration.model.consumedWebServices.get(exportMapping.importedWebService).fold(false)(_.useMtom)

  /**
   * With a container, export starts at the parent of the root mapping's XML path; without one, at
   * an empty path.
   */
  protected override val initialPath = container match {
    case Some(root) => getPath(rootMapping).parentPath
    case None => Path()
  }

  protected override def validate() = {
    // Perform basic XML Schema validation.
    if (!exportMapping.xmlSchema.isNullOrEmpty) {
      val xmlSchemaEntries = integration.model.xmlSchemaEntries(exportMapping.xmlSchema)
      // Validates the writer's serialized XML against the schema entries; unwrapping with get
      // makes a failed result throw from validate.
      XmlValidator.validate(writer.toString, xmlSchemaEntries).get
    }
  }

  /**
   * Each element's path is parsed from its xmlPath string as a full path.
   */
  protected override def getPath(element: ModelMappingElement): Path = Path.fromFullPath(element.xmlPath)
}
