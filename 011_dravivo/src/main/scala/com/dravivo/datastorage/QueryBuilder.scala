package com.dravivo.datastorage

import com.dravivo.datastorage.QueryBuilder.{ AggregateRow, Column, SortColumn }

/**
 * An XPath or aggregate query; each method returns a changed copy.
 */
trait QueryBuilder {
  def withStream[A](a: Iterator[Row] => A): A
  def single: AnyRef
  def query(query: String): QueryBuilder
  def limit(limit: Long): QueryBuilder
  def offset(offset: Long): QueryBuilder
  def columns(newColumns: Column*): QueryBuilder
  def sorts(sortColumns: SortColumn*): QueryBuilder
  def aggregateRows(newRows: AggregateRow*): QueryBuilder
  def limitXPath: QueryBuilder
  def retrieveAllAssociations(value: Boolean): QueryBuilder
}

object QueryBuilder {
  /** An extra result column: `alias` holds the value of the XPath `xpath`, e.g. "Customer/Name". */
  case class Column(alias: String, xpath: String)
  /** Sorts by an attribute or column alias. */
  case class SortColumn(alias: String, ascending: Boolean)
  /** An aggregate such as "sum(Price)" over the objects matching the constraint `xpath`, e.g. "[Price < 1000]". */
  case class AggregateRow(xpath: String, attr: String)
}
