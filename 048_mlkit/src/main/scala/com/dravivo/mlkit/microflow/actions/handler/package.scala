/*
 * Declares String aliases naming model attributes and tensors for handler code.
 */
package com.dravivo.mlkit.microflow.actions

package object handler {
  type AttributeName = String
  type TensorName    = String
}
