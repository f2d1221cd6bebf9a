package com.dravivo.integration.data.odata.serialization

import java.time.OffsetDateTime

import scala.util.Try

object DateTimeOffsetParser {
  /** Epoch milliseconds of an OData Edm.DateTimeOffset literal such as 2020-01-31T10:15:00Z, or None. */
  def parse(value: String): Option[Long] = Try(OffsetDateTime.parse(value).toInstant.toEpochMilli).toOption
}
