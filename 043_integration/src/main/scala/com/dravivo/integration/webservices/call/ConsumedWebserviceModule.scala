/*
 * Builds, once at construction, the call settings of every consumed web service in the model. It
 * also builds one HTTP client cache that logs to the web services log node.
 */
package com.dravivo.integration.webservices.call

import com.dravivo.http.{HttpClientBuilder, LoggableHttpClientCache, LoggableHttpClientCacheImpl}
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration

/** The imported web services of the model, by qualified name, and the HTTP clients that call them. */
class ConsumedWebserviceModule(integration: InternalIntegration, clientBuilder: HttpClientBuilder) {
  private val configuration = integration.http.configuration

  val importedWebserviceDefinitions: Map[String, ImportedWebserviceDefinition] =
    integration.model.consumedWebServices.map { case (name, webService) =>
      // Every service of a WSDL shares the web service's MTOM flag, and the SSL context is looked
      // up by the web service's name.
      name -> ImportedWebserviceDefinition(name, webService.wsdlDescription.services.map { service =>
        service.name -> ImportedService(service, webService.useMtom, configuration.sslContext(name))
      }.toMap)
    }.toMap

  /**
   * The cache is given the configuration's cleanup-after setting.
   */
  val httpClientCache: LoggableHttpClientCache = new LoggableHttpClientCacheImpl(clientBuilder, configuration.getCleanupAfter,
    integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName))
}
