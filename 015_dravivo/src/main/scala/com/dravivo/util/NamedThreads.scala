/*
 * Provides a thread factory that numbers its threads per factory instance and gives each one the
 * daemon flag set at construction.
 */
package com.dravivo.util

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object NamedThreads {

  /** Creates threads named "<name>-1", "<name>-2", ... */
  class Factory(name: String, daemon: Boolean = false) extends ThreadFactory {
    private val count = new AtomicInteger()

    override def newThread(runnable: Runnable): Thread = {
      // The counter starts at 0 and increments before use, so the first thread is "<name>-1".
      val thread = new Thread(runnable, s"$name-${count.incrementAndGet()}")
      thread.setDaemon(daemon)
      thread
    }
  }
}
