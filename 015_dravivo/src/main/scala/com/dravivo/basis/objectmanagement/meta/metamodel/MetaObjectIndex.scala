/*
 * Keeps index attributes in the order they were added, each with a sort direction, plus an
 * optional model GUID.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import java.util.UUID

import com.dravivo.systemwideinterfaces.core.meta.{IMetaObjectIndex, IMetaPrimitive}

import java.{util => javautil}

class MetaObjectIndex extends IMetaObjectIndex {
  /**
   * On a LinkedHashMap, re-adding an attribute only changes its direction; it keeps its first
   * position.
   */
  private val attributes = new javautil.LinkedHashMap[IMetaPrimitive, Boolean]
  private var modelGUID: Option[UUID] = Option.empty

  override def getAttributes(): javautil.List[IMetaPrimitive] = {
    new javautil.ArrayList[IMetaPrimitive](this.attributes.keySet)
  }

  override def isAttributeAscending(attribute: IMetaPrimitive): Boolean = {
    // An attribute that was never added counts as ascending.
    this.attributes.getOrDefault(attribute, true)
  }

  override def getModelGUID(): UUID = {
    // Returns null until setModelGUID has been called.
    this.modelGUID.orNull
  }

  def addAttribute(attribute: MetaPrimitive): Unit = {
    this.addAttribute(attribute, ascending = true)
  }

  def addAttribute(attribute: IMetaPrimitive, ascending: Boolean): Unit = {
    this.attributes.put(attribute, ascending)
  }

  def setModelGUID(guid: UUID): Unit = {
    this.modelGUID = Some(guid)
  }
}
