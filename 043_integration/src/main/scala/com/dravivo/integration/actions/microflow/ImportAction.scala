/*
 * Builds a microflow action that imports an XML document through a mapping, created by a factory
 * bound to one integration. The factory wraps each model in a new action. When run, the action
 * passes the document variable name, result handling and validation flag to ImportMappingResult
 * and returns that result's value.
 */
package com.dravivo.integration.actions.microflow

import com.dravivo.integration.actions.ImportMappingResult
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.TypedActionFactory
import com.dravivo.integration.model.microflows.{ModelImportXmlAction, ModelResultHandling}
import com.dravivo.integration.util.DravivoValueUtil.RichTryOptionDravivoValue
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.microflows._
import com.dravivo.modules.microflowengine.Limitable
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.basis.{value => dravivo}

object ImportAction {
  def apply(integration: InternalIntegration): TypedActionFactory[ModelImportXmlAction] =
    new TypedActionFactory[ModelImportXmlAction] {
      // Each call yields a separate action instance, but all actions from this factory share the
      // same integration.
      override def doCreate(model: ModelImportXmlAction): MicroflowAction = new ImportAction(integration, model)
    }
}

class ImportAction(integration: InternalIntegration,
                   importAction: ModelImportXmlAction) extends MicroflowAction with Limitable {
  /**
   * Read once at construction so that outputVariableName and execute use the same settings.
   */
  private val resultHandling: ModelResultHandling = importAction.resultHandling

  override def name: String = "Import with mapping"

  override def outputVariableName: Option[String] =
    // If storeInVariable is false, None is returned even when an output name is configured.
    if (resultHandling.storeInVariable) resultHandling.outputVariableName.toOption else None

  override def execute(microflow: Microflow): Result = {
    val result = ImportMappingResult(integration,
      microflow,
      importAction.xmlDocumentVariableName,
      resultHandling,
      importAction.isValidationRequired
    )
    // Each execute builds a fresh mapping result and returns its Java value wrapped as a Dravivo
    // value.
    new Result(dravivo.DravivoValue(result.javaValue))
  }
}
