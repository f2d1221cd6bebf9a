package com.dravivo.core

/**
 * Static entry points of the public API.
 */
object Core {
  /**
   * The Implementation-Version of the runtime's jar manifest; else the build's version, which the build writes into
   * the resource com/dravivo/core/version.
   */
  def getRuntimeVersion: String = Option(classOf[CoreException].getPackage.getImplementationVersion)
    .getOrElse(new String(classOf[CoreException].getResourceAsStream("version").readAllBytes(), "UTF-8").trim)
}
