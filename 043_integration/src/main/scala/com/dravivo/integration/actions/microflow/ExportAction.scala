/*
 * Runs a microflow action that exports the object held in the mapping argument variable through a
 * named export mapping. ExportAction.apply builds a factory that creates one action for each model
 * element. execute chooses the destination from the output method. A file document export writes
 * the bytes into an existing file document variable, a variable export returns the text, and any
 * other method returns the stream as a BinaryValue. Every path starts in exportToStream, which
 * passes the model's validation flag and content type to integration.doExportToStream.
 */
package com.dravivo.integration.actions.microflow

import com.dravivo.basis.value.{BinaryValue, DravivoValue, ObjectValue, StringValue}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.TypedActionFactory
import com.dravivo.integration.model.microflows._
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.shared.util.stream.StoredByteArrayInputStream

import scala.util.Using

object ExportAction {
  def apply(integration: InternalIntegration): TypedActionFactory[ModelExportXmlAction] = new TypedActionFactory[ModelExportXmlAction] {
    override def doCreate(model: ModelExportXmlAction): MicroflowAction = new ExportAction(integration, model)
  }
}

class ExportAction(integration: InternalIntegration, exportAction: ModelExportXmlAction) extends MicroflowAction {

  private val mapping: String = exportAction.resultHandling.mapping
  private val inputVariable: String = exportAction.resultHandling.mappingArgumentVariableName
  private val shouldValidate: Boolean = exportAction.isValidationRequired
  private val contentType: ModelContentType = exportAction.resultHandling.contentType
  private val outputMethod: ModelOutputMethod = exportAction.outputMethod

  override def name: String = "Export with mapping"

  override def inputConstants: Map[String, AnyRef] = Map(
    "mappingIdentifier" -> mapping
  )

  override def inputVariableNames: Set[String] = Set(inputVariable)

  /**
   * Only a variable export names an output variable; the file document and stream paths still
   * return a value from execute.
   */
  override def outputVariableName: Option[String] = outputMethod match {
    case export: ModelVariableExport => Some(export.outputVariableName)
    case _ => None
  }

  override def execute(microflow: Microflow): Result = {
    val result: DravivoValue = outputMethod match {
      case export: ModelFileDocumentExport => exportToFile(microflow, export.targetDocumentVariableName)
      case _: ModelVariableExport => exportToString(microflow)
      case _ => BinaryValue.of(exportToStream(microflow))
    }
    new Result(result)
  }

  private def exportToStream(microflow: Microflow): StoredByteArrayInputStream = {
    val objectToExport = microflow.getScope.getVariable(inputVariable)
    integration.doExportToStream(microflow.getContext, mapping, objectToExport, shouldValidate, Some(contentType))
  }

  private def exportToFile(microflow: Microflow, fileDocumentVariable: String): DravivoValue = {
    // When the variable is absent or not an ObjectValue, nothing is exported and
    // DravivoValue.empty is returned, because exportToStream runs only inside the match.
    microflow.getScope.getVariable(fileDocumentVariable).collect {
      case value: ObjectValue =>
        val dravivoObject = value.value
        // Using closes the export stream once its content is stored, and the same ObjectValue is
        // returned afterwards.
        Using.resource(exportToStream(microflow)) {
          binary => integration.core.storeFileDocumentContent(microflow.getContext, dravivoObject, binary)
        }
        value
    }.getOrElse(DravivoValue.empty)
  }

  private def exportToString(microflow: Microflow): StringValue = {
    // The whole stream is read into a string before Using closes it.
    Using.resource(exportToStream(microflow)) { binary =>
      StringValue.of(binary.mkString)
    }
  }
}
