/*
 * Bundles what a result handler needs after a microflow runs: the declared return type, the
 * optional returned value, the runtime request, any HTTP response the microflow set, the context,
 * the integration services and an optional export mapping.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.rest.publish.HttpResponse
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

/**
 * Handlers check dataType before they look at value, and a None value is treated as an empty
 * result.
 */
protected case class MicroflowExecutionResult(dataType: IDataType,
                                              value: Option[DravivoValue],
                                              request: IMxRuntimeRequest,
                                              httpResponse: Option[HttpResponse],
                                              context: IContext,
                                              integration: InternalIntegration,
                                              exportMapping: Option[ModelExportMapping])
