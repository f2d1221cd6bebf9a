/*
 * Empty default callbacks let implementers override only the transaction or save-point events they
 * need.
 */
package com.dravivo.basis.action

trait TransactionListener {
  def afterTransactionCommit(): Unit      = {}
  def afterTransactionRollback(): Unit    = {}
  def afterSavePointCommit(): Unit        = {}
  def afterSavePointRollback(): Unit      = {}
}
