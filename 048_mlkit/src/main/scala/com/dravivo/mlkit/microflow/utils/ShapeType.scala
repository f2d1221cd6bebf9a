/*
 * Marker trait for tensor shape kinds; shape inference yields Scalar or Multidimensional.
 */
package com.dravivo.mlkit.microflow.utils

trait ShapeType
