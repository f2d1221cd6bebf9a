/*
 * Forwards each OSGi event on the runtime low-on-resources topic to the injected runtime's
 * notification method.
 */
package com.dravivo.basis.event

import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.IMxRuntime
import org.osgi.service.component.annotations.{Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

@Component(
  immediate = true,
  property = Array[String]("event.topics:String=com/dravivo/events/runtime/lowonresources")
)
class LowOnResourceHandler extends EventHandler {
  var runtime: MxRuntime = _

  @Reference
  def setMxRuntime(runtime: IMxRuntime): Unit = {
    // The downcast throws ClassCastException if the injected service is not an MxRuntime, and
    // handleEvent relies on this field being set first.
    this.runtime = runtime.asInstanceOf[MxRuntime]
  }

  override def handleEvent(event: Event): Unit = runtime.notifyLowOnResources()
}
