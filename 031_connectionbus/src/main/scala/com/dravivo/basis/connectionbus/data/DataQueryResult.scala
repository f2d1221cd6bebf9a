/*
 * Holds a result table plus rows of aggregate query values.
 */
package com.dravivo.basis.connectionbus.data

trait DataQueryResult {
  val result: DataTable
  val aggregateQueriesResult: Seq[Seq[Object]]
}
