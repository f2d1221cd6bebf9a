/*
 * Closed set of three markers for whether a value is optional, nillable or required.
 */
package com.dravivo.integration.exporter

sealed trait Optionality

case object IsOptional extends Optionality
case object IsNillable extends Optionality
case object IsRequired extends Optionality
