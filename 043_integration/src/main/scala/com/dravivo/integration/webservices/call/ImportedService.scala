package com.dravivo.integration.webservices.call

import com.dravivo.http.SslContext
import com.dravivo.integration.model.webservices.{ModelServiceInfo, ModelSoapVersion}

/** A service of an imported WSDL as it is called: its SOAP version, MTOM use and SSL context. */
case class ImportedService(serviceInfo: ModelServiceInfo, useMtom: Boolean, sslContext: Option[SslContext]) {
  def soapVersion: ModelSoapVersion = serviceInfo.soapVersion
}

/** An imported web service: its services by name. */
case class ImportedWebserviceDefinition(name: String, services: Map[String, ImportedService])
