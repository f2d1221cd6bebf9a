/*
 * Immutable pair of a parameter name and its data-type string.
 */
package com.dravivo.modules.microflowengine.microflowstructure

final case class MicroflowStructureInputParameter(name: String, dataType: String)
