/*
 * Declares ValidationDataType as a trait, with its companion object holding the singleton
 * ReadOnlyMember case.
 */
package com.dravivo.integration.model.odata

object ValidationDataType {

    case object ReadOnlyMember extends ValidationDataType
}

/**
 * The trait is not sealed, so types outside the companion object can also extend it.
 */
trait ValidationDataType
