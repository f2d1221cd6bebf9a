package com.dravivo.basis.connectionbus.modelsynchronization

/**
 * The DDL command being executed and its position in the list of commands.
 */
case class CurrentSQLCommand(index: Int, command: String)
