/*
 * Member-less model-element type for user task completion criteria.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage.ModelElement

trait ModelUserTaskCompletionCriteria extends ModelElement
