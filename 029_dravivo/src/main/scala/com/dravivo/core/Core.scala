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
    .getOrElse {
      val in = classOf[CoreException].getResourceAsStream("version")
      try new String(in.readAllBytes(), "UTF-8").trim finally in.close()
    }
}
