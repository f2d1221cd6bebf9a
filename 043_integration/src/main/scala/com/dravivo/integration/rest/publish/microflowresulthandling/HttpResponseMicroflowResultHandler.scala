/*
 * Extractor for results typed as System.HttpResponse that returns the response built from the
 * returned object by HttpResponse.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.basis.value.ObjectValue
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.rest.publish.{HttpResponse, ResponseType}
import com.dravivo.modules.microflowengine.MicroflowException

object HttpResponseMicroflowResultHandler extends RestMicroflowResultHandler {
  def unapply(r: MicroflowExecutionResult): Option[ResponseType] = {
    if (r.dataType.getObjectType != SystemModuleConstants.HTTP_RESPONSE) {
      return None
    }

    r.value match {
      case Some(v: ObjectValue) =>
        Some(new HttpResponse(v.value, r.context, r.integration).response)
      // An empty value of this type is raised as a microflow error instead of falling through to
      // other handlers.
      case None => throw new MicroflowException(r.context, "System.HttpResponse was 'empty'")
      case _    => None
    }
  }
}
