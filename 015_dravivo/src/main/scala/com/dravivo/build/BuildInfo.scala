package com.dravivo.build

case object BuildInfo {
  val copyrightYear = 2023
  override val toString = "copyrightYear: %s".format(
    copyrightYear
  )
}
