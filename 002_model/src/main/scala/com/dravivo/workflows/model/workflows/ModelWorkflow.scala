/*
 * Defines a workflow document: a case class holding a title, parameter, flow, name and description
 * templates, and an optional admin page, due date and state-change handlers, plus a companion
 * factory that fills each field from a ModelData record by property name. The factory takes the id
 * and LazyContainer as separate arguments and passes them through unchanged, so only the annotated
 * properties are read from the data.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelWorkflow {
  def apply(id: UUID, container: LazyContainer, data: ModelData) : ModelWorkflow = ModelWorkflow(
    id,
    title = data("Title"),
    parameter = data("Parameter"),
    adminPage = data("AdminPage"),
    flow = data("Flow"),
    workflowName = data("WorkflowName"),
    workflowDescription = data("WorkflowDescription"),
    dueDate = data("DueDate"),
    workflowOnStateChangeEvent = data("WorkflowOnStateChangeEvent"),
    usertaskOnStateChangeEvent = data("UsertaskOnStateChangeEvent"),
    name = data("Name"),
    qualifiedName = data("QualifiedName"),
    container)
}

/**
 * Only adminPage, dueDate and the two state-change handlers are Option; id and container carry no
 * annotation, which matches the factory taking them outside the data.
 */
case class ModelWorkflow(
                          id: UUID,
                          @ModelProperty(name = "Title")
                          title: String,
                          @ModelProperty(name = "Parameter")
                          parameter: ModelParameter,
                          @ModelProperty(name = "AdminPage")
                          adminPage: Option[ModelPageReference],
                          @ModelProperty(name = "Flow")
                          flow: ModelFlow,
                          @ModelProperty(name = "WorkflowName")
                          workflowName: ModelStringTemplate,
                          @ModelProperty(name = "WorkflowDescription")
                          workflowDescription: ModelStringTemplate,
                          @ModelProperty(name = "DueDate")
                          dueDate: Option[String],
                          @ModelProperty(name = "WorkflowOnStateChangeEvent")
                          workflowOnStateChangeEvent: Option[ModelMicroflowEventHandler],
                          @ModelProperty(name = "UsertaskOnStateChangeEvent")
                          usertaskOnStateChangeEvent: Option[ModelMicroflowEventHandler],
                          @ModelProperty(name = "Name")
                          name: String,
                          @ModelProperty(name = "QualifiedName")
                          qualifiedName: String,
                          container: LazyContainer
                        ) extends ModelDocument {}
