/*
 * Declares Isolated as a singleton ExecutionType value usable in pattern matches.
 */
package com.dravivo.basis.connectionbus.modelsynchronization

case object Isolated extends ExecutionType
