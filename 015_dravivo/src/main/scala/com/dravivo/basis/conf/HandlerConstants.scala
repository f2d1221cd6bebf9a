package com.dravivo.basis.conf

object HandlerConstants {

  // Handler name constants
  // Handler name for the file handler.
  val FileHandler     = "file"
  // Handler name for the resource handler.
  val ResourceHandler = ""
  // Fragment of the file path for locating MxClient resources.
  val MxClientPath    = "mxclientsystem"
}
