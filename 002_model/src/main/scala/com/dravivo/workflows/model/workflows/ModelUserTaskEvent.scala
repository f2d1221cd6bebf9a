/*
 * Member-less model-element type for a user task's creation event.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage.ModelElement

trait ModelUserTaskEvent extends ModelElement
