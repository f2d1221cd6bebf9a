/*
 * Lets a published OData version be passed where a model OData version is expected, mapping ODATA3
 * and ODATA4 one to one.
 */
package com.dravivo.integration.model.odata

import com.dravivo.integration.model.rest.{ModelODataVersion, ModelPublishedODataVersion}

object ODataVersionConversion {
  implicit def publishedODataVersionToODataVersion: ModelPublishedODataVersion => ModelODataVersion = {
    case ModelPublishedODataVersion.ODATA4 => ModelODataVersion.ODATA4
    case ModelPublishedODataVersion.ODATA3 => ModelODataVersion.ODATA3
  }
}
