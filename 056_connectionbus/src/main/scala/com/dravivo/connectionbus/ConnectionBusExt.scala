package com.dravivo.connectionbus

import java.sql.Connection

import com.dravivo.datastorage.impl.QueryBuilder
import com.dravivo.datastorage.{ExecutionContext, Row, TransactionContext}
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * What the data storage API needs from the connection bus beyond `basis.connectionbus.ConnectionBus`.
 */
trait ConnectionBusExt {
  /** Runs the function on the connection of the context's transaction, or on a connection of its own. */
  def executeWithConnection[A](executionContext: Option[ExecutionContext], function: java.util.function.Function[Connection, A]): A
  def createExecutionContext(context: IContext): ExecutionContext
  /** Runs the XPath or aggregate query of the builder with its columns, sorts, limit and offset. */
  def execute(queryBuilder: QueryBuilder): Seq[Row]
  /** Ends the transaction that queries with this transaction context ran in. */
  def commit(transactionContext: TransactionContext): Unit
}
