package com.dravivo.datastorage

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * The context a query runs in, optionally inside a transaction of its own.
 */
trait ExecutionContext {
  def underlyingContext: IContext
  def transactionContext: Option[TransactionContext]
  def transactionContext(transactionContext: TransactionContext): ExecutionContext
}
