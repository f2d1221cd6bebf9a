/*
 * Declares Break as one shared CustomReturnType value that can be matched as a case object.
 */
package com.dravivo.modules.microflowengine.microflow

case object Break extends CustomReturnType
