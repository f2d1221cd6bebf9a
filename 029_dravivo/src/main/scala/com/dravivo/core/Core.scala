package com.dravivo.core

/**
 * Static entry points of the public API.
 */
object Core {
  /**
   * The Implementation-Version of the runtime's jar manifest; null when not run from a jar.
   */
  def getRuntimeVersion: String = classOf[CoreException].getPackage.getImplementationVersion
}
