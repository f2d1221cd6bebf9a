/*
 * Declares SharedConnection as a second singleton ExecutionType value, matched by identity.
 */
package com.dravivo.basis.connectionbus.modelsynchronization

case object SharedConnection extends ExecutionType
