/*
 * Holds one constant, the native binary version, set to 3.
 */
package com.dravivo.webui.actions.client

object NativeInfo {
  final val NATIVE_BINARY_VERSION = 3
}
