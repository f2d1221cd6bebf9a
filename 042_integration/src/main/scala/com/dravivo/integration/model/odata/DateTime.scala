/*
 * Holds a date-time literal as a raw String inside an Expression; this class checks no format.
 */
package com.dravivo.integration.model.odata

final case class DateTime(value: String)  extends Expression
