package com.dravivo.model.projects

import com.dravivo.modelstorage.ModelElement

trait ModelDocument extends ModelElement {
  def name: String
  def qualifiedName: String
}

/** A document of the project as a whole, such as its settings or security. */
trait ModelProjectDocument extends ModelElement

/** A document of a module that has no name of its own, such as its domain model. */
trait ModelModuleDocument extends ModelElement
