/*
 * Forwards the database profiling hooks to ProfileUtil; the future returned on entry must be
 * handed back on exit so the profiler can pair the two calls.
 */
package com.dravivo.basis.util

import com.dravivo.basis.connectionbus.DatabaseProfiler
import com.dravivo.systemwideinterfaces.core.IContext

import java.util.concurrent.Future

class DatabaseProfilerImpl extends DatabaseProfiler {
  override def logEnterDatabase(context: IContext, query: String): Future[AnyRef] = {
    ProfileUtil.logEnterDatabase(context, query)
  }

  override def logExitDatabase(context: IContext, profileFuture: Future[AnyRef]): Unit = {
    ProfileUtil.logExitDatabase(context, profileFuture)
  }
}
