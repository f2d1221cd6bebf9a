/*
 * Builds a published OData microflow from its model: the companion apply resolves the referenced
 * microflow in the model store and converts each parameter with the supplied enumerations, data
 * entities and core. The case class exposes the internal and exposed names.
 */
package com.dravivo.integration.model.odata

import com.dravivo.core.internal.ICore
import com.dravivo.integration.model.rest.ModelPublishedODataMicroflow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.modelstorage.ComponentModelStore

object PublishedODataMicroflow {

  def apply(model: ModelPublishedODataMicroflow,
            enumerations: IndexedSeq[PublishedODataEnumeration],
            dataEntities: IndexedSeq[DataEntity],
            core: ICore,
            store: ComponentModelStore): PublishedODataMicroflow = {
    // collect maps an entry that is not a ModelMicroflow to None, so it throws the same
    // DravivoRuntimeException as a missing name.
    val microflow = store.microflows.get(model.microflow) collect {
      case u: ModelMicroflow => u
    } getOrElse (throw new DravivoRuntimeException(s"Microflow '${model.microflow}' does not exist"))
    val parameters = model.parameters.map((parameter) =>
      PublishedODataMicroflowParameter(parameter, enumerations, dataEntities, core))
    new PublishedODataMicroflow(model, microflow, parameters)
  }

}

case class PublishedODataMicroflow(model: ModelPublishedODataMicroflow,
                                   microflow: ModelMicroflow,
                                   parameters: IndexedSeq[PublishedODataMicroflowParameter]) {

  def internalName = model.microflow

  def exposedName = model.exposedName

}
