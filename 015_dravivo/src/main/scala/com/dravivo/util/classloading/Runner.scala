package com.dravivo.util.classloading

import java.util.concurrent.Callable
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

object Runner {

  /**
    * Runs the given action with the specified ClassLoader assigned as context
    * class loader for the current Thread. The old context class loader is
    * restored after the given action is executed.
    */
  def withContextClassLoader[A](classLoader: ClassLoader, action: Callable[A]): A = {
    val currentThread = Thread.currentThread
    val oldClassLoader = currentThread.getContextClassLoader
    try {
      currentThread.setContextClassLoader(classLoader)
      action.call()
    } catch {
      case e: MicroflowException => throw e
      case e: Exception => throw new DravivoRuntimeException(e)
    } finally {
      currentThread.setContextClassLoader(oldClassLoader)
    }
  }
}
