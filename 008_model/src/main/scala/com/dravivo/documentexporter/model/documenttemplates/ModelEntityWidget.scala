/*
 * Marks widgets bound to an entity by requiring an entity path string.
 */
package com.dravivo.documentexporter.model.documenttemplates

trait ModelEntityWidget extends ModelWidget {
  def entityPath: String
}
