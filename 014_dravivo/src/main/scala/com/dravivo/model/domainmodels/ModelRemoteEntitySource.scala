/*
 * Adds to an entity source a single flag telling whether it is creatable.
 */
package com.dravivo.model.domainmodels

trait ModelRemoteEntitySource extends ModelEntitySource {
  def creatable: Boolean
}
