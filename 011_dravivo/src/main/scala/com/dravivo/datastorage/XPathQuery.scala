/*
 * A fluent retrieve by XPath. The setters for paging, sorting, depth, security and named variables
 * chain, and one of the three execute methods runs the query in a context. Variables bind by name
 * to dollar references in the XPath text, as CreatedGuidsManagerImpl does with guids.
 */
package com.dravivo.datastorage

import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoIdentifier, IDravivoObject }

/**
 * Builds and runs a retrieve by XPath; the setters return this query.
 */
trait XPathQuery {
  def execute(context: IContext): java.util.List[IDravivoObject]
  def executeAggregateLong(context: IContext): Long
  def executeAggregateDouble(context: IContext): Double
  def setAmount(amount: Int): XPathQuery
  def setOffset(offset: Int): XPathQuery
  def addSort(attribute: String, ascending: Boolean): XPathQuery
  def setDepth(depth: Int): XPathQuery
  def setDisableSecurity(disable: Boolean): XPathQuery
  def setVariable(name: String, value: java.math.BigDecimal): XPathQuery
  def setVariable(name: String, value: Boolean): XPathQuery
  def setVariable(name: String, value: Double): XPathQuery
  def setVariable(name: String, value: Int): XPathQuery
  def setVariable(name: String, value: Long): XPathQuery
  def setVariable(name: String, dravivoObject: IDravivoObject): XPathQuery
  def setVariable(name: String, identifier: IDravivoIdentifier): XPathQuery
  def setVariable(name: String, value: String): XPathQuery
  /**
   * A collection variable lets one query take many values, which is how CreatedGuidsManagerImpl
   * passes a set of guids.
   */
  def setVariable(name: String, values: java.util.Collection[_]): XPathQuery
}
