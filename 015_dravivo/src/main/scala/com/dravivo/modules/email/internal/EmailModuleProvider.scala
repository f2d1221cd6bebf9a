package com.dravivo.modules.email.internal

import java.util.concurrent.ConcurrentHashMap

/** The email module delegate of each app, by XAS id; filled by EmailModuleProviderWirer. */
object EmailModuleProvider {
  val emailModules = new ConcurrentHashMap[String, EmailModuleDelegate]()
}
