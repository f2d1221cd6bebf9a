/*
 * OSGi component, activated immediately and subscribed to the model-loaded event topic, that
 * receives the HandlerFactory and Configuration by injection and hands them to ProviderWirer
 * together with ActionHandler's map of handler factories.
 */
package com.dravivo.basis.actionmanagement

import org.osgi.service.component.annotations._
import com.dravivo.basis.conf.Configuration
import com.dravivo.core.actionmanagement.internal.{ActionHandler, HandlerFactory}
import com.dravivo.util.ProviderWirer

@Component(immediate = true, property = Array("event.topics:String=com/dravivo/events/model/loaded"))
class ActionHandlerWirer @Activate() (
  @Reference override val component: HandlerFactory,
  @Reference override val configuration: Configuration
) extends ProviderWirer[HandlerFactory] {
  override val xasComponentMap = ActionHandler.handlerFactories
}
