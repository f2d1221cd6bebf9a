/*
 * Registers a component in a shared map under its XAS id when the model-loaded event arrives, and
 * ignores other topics.
 */
package com.dravivo.util

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.event.EventConstants
import org.osgi.service.event.{Event, EventHandler}

trait ProviderWirer[T] extends EventHandler {

  val configuration: Configuration

  val component: T

  val xasComponentMap: ConcurrentHashMap[String, T]

  override def handleEvent(event: Event): Unit = {
    val topic = event.getTopic

    topic match {
      case EventConstants.ModelLoadedTopic =>
        // A second model-loaded event for the same id fails here with IllegalArgumentException
        // instead of replacing the entry.
        require(!xasComponentMap.containsKey(configuration.getXASId), "Already wired!")
        xasComponentMap.put(configuration.getXASId, component)
      case _ =>
    }
  }

}
