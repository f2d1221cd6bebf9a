package com.dravivo.integration.rest.publish

import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelPublishedRestService

/** The microflow a published service runs for custom authentication, if it names one. */
case class RestMicroflowDefinition(authenticationMicroflow: Option[String])

object RestMicroflowDefinition {
  def apply(service: PublishedODataService): RestMicroflowDefinition =
    RestMicroflowDefinition(Option(service.model.authenticationMicroflow).filter(_.nonEmpty))

  def apply(service: ModelPublishedRestService): RestMicroflowDefinition =
    RestMicroflowDefinition(service.authenticationMicroflow.filter(_.nonEmpty))
}
