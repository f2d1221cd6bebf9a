package com.dravivo.webui.internal.component

import java.util.concurrent.ConcurrentHashMap

/**
 * The delegates by XAS id; each is put here once the model is loaded.
 */
object CustomJavaActionDelegateProvider {
  val customJavaActionDelegates = new ConcurrentHashMap[String, CustomJavaActionDelegate]()
}
