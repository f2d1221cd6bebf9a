/*
 * Marker trait with no members, used as an SQLCommand's execution type.
 */
package com.dravivo.basis.connectionbus.modelsynchronization

trait ExecutionType
