/*
 * Exposes four abstract OData capability flags through the EntitySourceCapabilities query methods,
 * each override returning its matching flag unchanged.
 */
package com.dravivo.integration.modelstorage

import com.dravivo.modelstorage.EntitySourceCapabilities

trait ODataRemoteEntitySourceCapabilities extends EntitySourceCapabilities {
  /**
   * No defaults exist, so every concrete implementer must define all four flags.
   */
  def countable: Boolean
  def creatable: Boolean
  def topSupported: Boolean
  def skipSupported: Boolean

  override def isCountable: Boolean = countable
  override def isCreatable: Boolean = creatable
  override def isTopSupported: Boolean = topSupported
  override def isSkipSupported: Boolean = skipSupported
}
