/*
 * Runs an XPath aggregate query through the connection bus and turns the first value of the first
 * row into the caller's Number subtype. The class that mixes this in supplies the bus. Callers
 * pass the query, a default and a converter.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters.ListHasAsScala

trait AggregateCalculator {

  private[user] val connectionBus: ConnectionBus

  private[user] def calculateAggregate[T <: Number](context: IContext, xpath: String, defaultValue: T, toNumberSubtype: Number => T): T = {
    val request = connectionBus.createXPathTextGetRequest
    request.setResultType(ResultType.ENTITY)
    request.setQuery(xpath)

    // Option wraps the cell, so a failed request, an empty table and a null first value all end up
    // as None.
    val aggregateValue: Option[_] = for {
      table <- connectionBus.doRequest(context, request)
      row <- table.getRows.asScala.headOption
      aggregate <- Option(row.getValue[AnyRef](context, 0))
    } yield aggregate

    aggregateValue match {
      // Without a value only a SUM falls back to the default; other aggregates give null
      case None => if (xpath.startsWith("SUM") || xpath.startsWith("sum")) defaultValue else null.asInstanceOf[T]
      case Some(other) => toNumberSubtype.apply(other.asInstanceOf[Number])
    }
  }

}
