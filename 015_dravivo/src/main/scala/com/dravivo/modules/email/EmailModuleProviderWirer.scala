/*
 * Declares an OSGi component that is activated immediately and listens on the model-loaded event
 * topic. It receives the email module delegate and the configuration by injection and passes them
 * to ProviderWirer.
 */
package com.dravivo.modules.email

import com.dravivo.basis.conf.Configuration
import com.dravivo.modules.email.internal.{EmailModuleDelegate, EmailModuleProvider}
import com.dravivo.util.ProviderWirer
import org.osgi.service.component.annotations._

@Component(immediate = true, property = Array("event.topics:String=com/dravivo/events/model/loaded"))
class EmailModuleProviderWirer @Activate() (
    @Reference override val component: EmailModuleDelegate,
    @Reference override val configuration: Configuration
) extends ProviderWirer[EmailModuleDelegate] {

  /**
   * ProviderWirer works on the email modules held by EmailModuleProvider.
   */
  override val xasComponentMap = EmailModuleProvider.emailModules
}
