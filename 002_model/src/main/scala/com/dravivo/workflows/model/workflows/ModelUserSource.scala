/*
 * Declares a marker trait with no members that refines ModelElement.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage.{ModelElement}

trait ModelUserSource extends ModelElement
