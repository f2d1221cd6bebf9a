package com.dravivo.http.internal

import com.dravivo.http.HttpConfiguration
import org.osgi.service.component.annotations.{Activate, Component}

/**
 * The HTTP services of outgoing calls. Client certificates reach the clients through the JVM key store that
 * CertificateProcessor sets up, so no SSL context is registered by id.
 */
@Component(service = Array(classOf[InternalHttp]))
class InternalHttp @Activate() () {
  val configuration: HttpConfiguration = new HttpConfiguration(InternalHttp.CleanupAfter, Map.empty)
}

object InternalHttp {
  val CleanupAfter: Long = 5 * 60 * 1000L
}
