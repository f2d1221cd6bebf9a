/*
 * Declares Error_NotRollbacked as a singleton CustomReturnType value, with no instance accessor.
 */
package com.dravivo.modules.microflowengine.microflow

case object Error_NotRollbacked extends CustomReturnType
