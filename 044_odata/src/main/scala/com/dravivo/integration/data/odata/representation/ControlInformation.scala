package com.dravivo.integration.data.odata.representation

/**
 * The amount of JSON control information a client asks for (the metadata parameter of its Accept header).
 */
sealed trait ControlInformation

object ControlInformation {
  case object MinimalMetadata extends ControlInformation
  case object FullMetadata extends ControlInformation
  case object NoMetadata extends ControlInformation
}
