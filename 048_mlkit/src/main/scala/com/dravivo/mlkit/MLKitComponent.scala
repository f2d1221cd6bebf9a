/*
 * An OSGi component that holds the runtime's core and scheme manager, plus a repository of model
 * files built from the configuration, for the ML handlers to share. Its logger is only created
 * from the core on first use.
 */
package com.dravivo.mlkit

import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.core.internal.ICore
import com.dravivo.logging.ILogNode
import org.osgi.service.component.annotations.{Activate, Component, Reference}

/** What the ML inference handlers use of the runtime. */
@Component(service = Array(classOf[MLKitComponent]))
class MLKitComponent @Activate()(
    @Reference val core: ICore,
    @Reference val schemeManager: SchemeManager,
    @Reference configuration: Configuration
) {
  lazy val logger: ILogNode = core.getLogger("MLKit")
  val mlKitRepository = new MLKitRepository(configuration)
}
