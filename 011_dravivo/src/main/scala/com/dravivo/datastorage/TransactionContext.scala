/*
 * Carries the isolation level of the transaction an ExecutionContext runs in.
 */
package com.dravivo.datastorage

case class TransactionContext(isolationLevel: TransactionIsolationLevel)
