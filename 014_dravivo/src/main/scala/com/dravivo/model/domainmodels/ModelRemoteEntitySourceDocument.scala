/*
 * Marks a project document that carries its metadata as a single string.
 */
package com.dravivo.model.domainmodels

import com.dravivo.model.projects.ModelDocument

trait ModelRemoteEntitySourceDocument extends ModelDocument {
  def metadata: String
}
