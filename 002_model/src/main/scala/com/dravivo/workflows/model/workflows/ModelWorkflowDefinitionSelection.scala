/*
 * Shared parent type for the ways of selecting a workflow definition; adds no members to
 * ModelElement.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage._

trait ModelWorkflowDefinitionSelection extends ModelElement {
}
