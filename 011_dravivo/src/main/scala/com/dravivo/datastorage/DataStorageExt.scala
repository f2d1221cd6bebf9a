/*
 * Starts a QueryBuilder from a query string in a given execution context.
 */
package com.dravivo.datastorage

trait DataStorageExt {
  def query(executionContext: ExecutionContext, query: String): QueryBuilder
}
