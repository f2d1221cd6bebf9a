/*
 * Serves storage requests through a ConnectionBusExt that OSGi injects via the @Reference setter:
 * query wraps bus, context and SQL in a QueryBuilder, and executeWithConnection runs a function on
 * a connection, optionally under an execution context.
 */
package com.dravivo.datastorage.impl

import com.dravivo.connectionbus.ConnectionBusExt
import com.dravivo.datastorage.DataStorage
import com.dravivo.systemwideinterfaces.core.IContext
import org.osgi.service.component.annotations.{Component, Reference}

@Component
class DataStorageExt extends com.dravivo.datastorage.DataStorageExt with DataStorage {

  private var _connectionBus: ConnectionBusExt = _

  @Reference def setConnectionBus_=(connectionBus: ConnectionBusExt): Unit = {
    _connectionBus = connectionBus
  }

  private def connectionBus = _connectionBus

  override def query(executionContext: com.dravivo.datastorage.ExecutionContext, query: String): com.dravivo.datastorage.QueryBuilder = {
    // A null context fails here with IllegalArgumentException before any QueryBuilder is built.
    require(Option(executionContext).isDefined, "ExecutionContext parameter should not be null")

    new QueryBuilder(connectionBus, executionContext, query)
  }

  override def executeWithConnection[A](function: java.util.function.Function[java.sql.Connection, A]): A = {
    connectionBus.executeWithConnection(None, function)
  }

  override def executeWithConnection[A](context: IContext, function: java.util.function.Function[java.sql.Connection, A]): A = {
    // The IContext is converted to the bus's execution context on every call.
    connectionBus.executeWithConnection(Some(connectionBus.createExecutionContext(context)), function)
  }
}
