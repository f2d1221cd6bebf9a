package com.dravivo.modules.exportmanager.excel.internal

import java.util.concurrent.ConcurrentHashMap

/** The Excel exporter of each app, by XAS id; filled by ExcelExporterProviderWirer. */
object ExcelExporterProvider {
  val excelExporters = new ConcurrentHashMap[String, ExcelExporterDelegate]()
}
