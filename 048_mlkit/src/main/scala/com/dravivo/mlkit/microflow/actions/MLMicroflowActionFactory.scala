/*
 * Turns model ML call actions into runnable microflow actions. supported names the one model
 * action class it handles. create looks up the action's mapping document by name in the document
 * store and wraps it, together with the ML kit component, in a handler for an MLModelCallAction.
 */
package com.dravivo.mlkit.microflow.actions

import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.mlkit.MLKitComponent
import com.dravivo.mlkit.microflow.actions.handler.MLMappingDocumentHandlerImpl
import com.dravivo.mlkit.mlmappings.MLMappingsDocumentStore
import com.dravivo.mlkit.model.microflows.ModelMLModelCallAction
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.osgi.service.component.annotations.{Activate, Component, Reference}

/** The ML kit's microflow actions: a call of an ML mapping document's model. */
@Component(service = Array(classOf[MicroflowActionFactory]))
class MLMicroflowActionFactory @Activate()(
    @Reference mlKitComponent: MLKitComponent,
    @Reference documentStore: MLMappingsDocumentStore
) extends MicroflowActionFactory {

  override def supported: Set[Class[_ <: ModelMicroflowAction]] = Set(classOf[ModelMLModelCallAction])

  override def create(modelAction: ModelMicroflowAction): MicroflowAction = modelAction match {
    case action: ModelMLModelCallAction =>
      // A document name that the store does not hold fails in create, with that name in the
      // message.
      val document = documentStore.mappingDocuments.getOrElse(action.mappingDocument,
        throw new DravivoRuntimeException(s"Unknown ML mapping document ${action.mappingDocument}"))
      new MLModelCallAction(new MLMappingDocumentHandlerImpl(mlKitComponent, document), action.mappingDocument,
        action.inputVariableName, action.outputVariableName)
    // Only reached if create receives an action class that supported does not list.
    case other => throw new DravivoRuntimeException(s"Unknown microflow action: $other")
  }
}
