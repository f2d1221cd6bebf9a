/*
 * Holds four connection bus settings, from decimal rounding to file deletion.
 */
package com.dravivo.basis.connectionbus.requests

import java.math.RoundingMode

case class ConnectionBusConfig(
  decimalRoundingMode: RoundingMode,
  databaseUniqueness: Boolean,
  excludeCalculatedAttributeIsNull: Boolean,
  deleteAllFiles: Boolean)
