package com.dravivo.datastorage

import java.sql.Connection
import java.util.function.Function

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Runs a function on a database connection of the connection bus.
 */
trait DataStorage {
  def executeWithConnection[A](function: Function[Connection, A]): A
  def executeWithConnection[A](context: IContext, function: Function[Connection, A]): A
}
