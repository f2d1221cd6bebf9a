/*
 * Declares no members; it serves only as a common supertype.
 */
package com.dravivo.integration.model.odata

trait Operation
