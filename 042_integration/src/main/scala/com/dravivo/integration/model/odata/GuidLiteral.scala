/*
 * Carries a GUID literal as a plain String; this class checks no format.
 */
package com.dravivo.integration.model.odata

final case class GuidLiteral(value: String) extends Expression
