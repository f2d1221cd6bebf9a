package com.dravivo.databroker

object ConsumerImpl {
  // Scale of Dravivo decimals, applied to the unscaled Kafka Connect decimal bytes.
  val DECIMAL_SCALE = 8
}
