/*
 * Classifies runtime values as arrays of references or of primitives; null counts as neither.
 */
package com.dravivo.shared.util

object ArrayUtils {

  def isArray(x: Any): Boolean = {
    x != null && x.getClass.isArray
  }

  def isObjectArray(x: Any): Boolean = {
    x != null && x.isInstanceOf[Array[java.lang.Object]]
  }

  def isPrimitiveArray(x: Any): Boolean = {
    isArray(x) && !isObjectArray(x)
  }
}
