/*
 * Reads an OData response count from a platform object and holds it as a single Long value.
 */
package com.dravivo.integration.odata.publish.query

import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object ODataResponse {
  def from(dravivoObject: IDravivoObject, context: IContext): ODataResponse =
    // The count is looked up in the given context under the ODATA_RESPONSE_COUNT key.
    ODataResponse(dravivoObject.getValue(context, SystemModuleConstants.ODATA_RESPONSE_COUNT))
}

case class ODataResponse(count: Long)
