/*
 * Member-less model-element type for a user task's completion setting.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage.ModelElement

trait ModelUserTaskCompletion extends ModelElement
