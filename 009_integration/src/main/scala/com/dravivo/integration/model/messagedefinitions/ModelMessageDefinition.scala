/*
 * Base type for message definitions, each of which must expose a name.
 */
package com.dravivo.integration.model.messagedefinitions

import com.dravivo.modelstorage.ModelElement

trait ModelMessageDefinition extends ModelElement {
  def name: String
}
