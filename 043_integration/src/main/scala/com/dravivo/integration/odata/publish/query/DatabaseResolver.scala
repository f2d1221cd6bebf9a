/*
 * Runs OData queries against data storage through XPath query builders built from the ODataQuery.
 * The two count methods differ only in whether $top and $skip apply. queryWithStream builds its
 * builder at once but returns a function, so the query runs only when the caller supplies a
 * handler. Rows then reach that handler as Source objects, inside the storage stream.
 */
package com.dravivo.integration.odata.publish.query

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.StatusCodes._
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.exception.LimitedXPathViolationException
import com.dravivo.integration.data.odata._
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.{Failure, Success}

class DatabaseResolver(integration: InternalIntegration) {

  type IteratorHandler[T] = (Iterator[Source]) => T

  private def executionContext(context: IContext): ExecutionContext =
    integration.dataStorageConverters.asExecutionContext(context)

  /**
   * Takes the single scalar the count XPath returns as a Number, ignoring limit and offset so an
   * inline count covers every match.
   */
  def countWithoutLimitAndOffset(context: IContext, query: ODataQuery): Long = {
    integration.dataStorage.query(executionContext(context), query.countXpath)
      .limitXPath
      .single.asInstanceOf[Number].longValue
  }

  /**
   * Applies the request's limit and offset, so the count is of rows in the requested window.
   */
  def count(context: IContext, query: ODataQuery): Long = {
    integration.dataStorage.query(executionContext(context), query.countXpath)
      .limit(query.limit)
      .offset(query.offset)
      .limitXPath
      .single.asInstanceOf[Number].longValue
  }

  def queryWithStream[T](context: IContext, query: ODataQuery): IteratorHandler[T] => T = {
    // Columns come from the selection and expand options; a virtual attribute forces all
    // associations to be retrieved.
    val ODataUtil.ColumnResult(columns, hasVirtualAttribute) = ODataUtil.getRequiredColumns(context, integration, query.publishAssociations, query.entity, query.selection, query.expand)

    val qb = integration.dataStorage.query(executionContext(context), query.xpath)
      .limit(query.limitToRequest)
      .offset(query.offset)
      .sorts(query.sortColumns: _*)
      .columns(columns: _*)
      .limitXPath
      .retrieveAllAssociations(hasVirtualAttribute)

    iteratorHandler => {
      qb withStream { rowIterator =>
        // The first hasNext runs the query, so database errors surface here
        val iterator = scala.util.Try(rowIterator.hasNext) match {
          // A true first hasNext returns the live iterator; a false one an empty iterator.
          case Success(true) =>
            rowIterator
          case Success(false) =>
            Iterator.empty
          // A LimitedXPathViolationException becomes a 400 naming the disallowed arithmetic
          // operators; any other failure becomes a 500 that keeps the cause.
          case Failure(_: LimitedXPathViolationException) =>
            throw ODataException(StatusErrorResponse(BadRequest, "Arithmetic operators like 'add', 'sub', '-', 'mul', 'div', 'divby' and 'mod' are not allowed."))
          case Failure(ex) =>
            throw ODataException(StatusErrorResponse(StatusCodes.InternalServerError, "Error while retrieving data."), ex)
        }

        // Rows are wrapped as Left values bound to the query's entity, and the handler is called
        // inside withStream, so it consumes them while the stream is open.
        val sourceIterator = Source.from(integration, context, iterator.map(row => Left(row)), query.entity)
        iteratorHandler(sourceIterator)
      }
    }
  }

}
