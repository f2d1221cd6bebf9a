/*
 * Holds one runtime operation's id, type, role sets, parameters and constants as immutable fields.
 */
package com.dravivo.webui.internal

case class RuntimeOperation(
    operationId: String,
    operationType: String,
    allowedUserRoleSets: List[List[String]],
    parameters: Map[String, List[String]],
    constants: Map[String, String]) {
}
