/*
 * Immutable record pairing a value with a Long height and a same-typed parent.
 */
package com.dravivo.basis.state

/**
 * The bound A <: Any allows every type.
 */
case class Node[A <: Any](
                           value: A,
                           height: Long,
                           parent: A
                         )
