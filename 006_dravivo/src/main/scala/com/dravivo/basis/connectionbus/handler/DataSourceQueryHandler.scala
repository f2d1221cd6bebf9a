/*
 * Interface for a handler with a name that answers a QueryDef, given an optional deadline and an
 * execution context, and returns a DataQueryResult.
 */
package com.dravivo.basis.connectionbus.handler

import com.dravivo.basis.connectionbus.data.DataQueryResult
import com.dravivo.datastorage.ExecutionContext
import scala.concurrent.duration.Deadline
import com.dravivo.datastorage.query.QueryDef

trait DataSourceQueryHandler {

  def name:String
  
  def handle(deadline: Option[Deadline], executionContext: ExecutionContext, queryDef: QueryDef): DataQueryResult

}
