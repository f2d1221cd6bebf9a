/*
 * Pairs a log call on entering the database with an exit call that takes back the Future from the
 * entry call.
 */
package com.dravivo.basis.connectionbus

import java.util.concurrent.Future

import com.dravivo.systemwideinterfaces.core.IContext

trait DatabaseProfiler {
  def logEnterDatabase(context: IContext, query: String): Future[Object]
  def logExitDatabase(context: IContext, profileFuture: Future[Object]): Unit
}
