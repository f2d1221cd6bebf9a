/*
 * Declares Multidimensional, a single case-object instance that serves as one value of type
 * ShapeType.
 */
package com.dravivo.mlkit.microflow.utils

case object Multidimensional extends ShapeType
