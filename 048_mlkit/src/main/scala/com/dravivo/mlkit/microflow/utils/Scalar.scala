/*
 * Declares Scalar, a single case-object instance that serves as another value of type ShapeType.
 */
package com.dravivo.mlkit.microflow.utils

case object Scalar extends ShapeType
