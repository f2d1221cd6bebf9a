/*
 * Basis-component settings layered on the core configuration, including hashing defaults and the
 * FIPS flag.
 */
package com.dravivo.basis.conf

import com.dravivo.model.HashAlgorithmType

/**
  * Configuration interface for Basis Component.
  */
trait Configuration extends com.dravivo.core.conf.Configuration {
  def isInitialized: Boolean

  def getMicroflowConstant[T](key: String): Option[T]

  def getDefaultHashAlgorithm: HashAlgorithmType

  def getBCryptCost: Int

  def isFipsEnabled: Boolean
}
