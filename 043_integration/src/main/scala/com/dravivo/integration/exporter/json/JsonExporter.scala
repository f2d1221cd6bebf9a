/*
 * Sets up the JSON variant of the exporter. It supplies a logger from the JSON export log node and
 * its own JsonExportWriter. Each mapping element's path is resolved from its jsonPath.
 */
package com.dravivo.integration.exporter.json

import com.dravivo.integration.exporter.Exporter
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.ModelMappingElement
import com.dravivo.integration.{IntegrationConstants, internal}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

class JsonExporter(override val integration: internal.InternalIntegration, override val context: IContext, val exportMappingName: String) extends Exporter {
  override protected val logger: ILogNode = core.getLogger(IntegrationConstants.JsonExportLogNodeName)
  /**
   * The writer holds its generator and buffer as state, so each exporter instance creates its own.
   */
  override protected val writer: JsonExportWriter = new JsonExportWriter()

  protected val useBinaryOptimization = false

  override protected def validate(): Unit = throw new NotImplementedError()

  /**
   * Uses the same jsonPath that the writer reads field names from.
   */
  override protected def getPath(element: ModelMappingElement): Path = Path.fromFullPath(element.jsonPath)
}
