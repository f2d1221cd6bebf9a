/*
 * Declares an OSGi component that is activated immediately and subscribed to the model-loaded
 * event topic. The Excel exporter delegate and the configuration are injected through the
 * constructor and given to ProviderWirer.
 */
package com.dravivo.modules.exportmanager.excel

import com.dravivo.basis.conf.Configuration
import com.dravivo.modules.exportmanager.excel.internal.{ExcelExporterDelegate, ExcelExporterProvider}
import com.dravivo.util.ProviderWirer
import org.osgi.service.component.annotations._

@Component(immediate = true, property = Array("event.topics:String=com/dravivo/events/model/loaded"))
class ExcelExporterProviderWirer @Activate() (
    @Reference override val component: ExcelExporterDelegate,
    @Reference override val configuration: Configuration) extends ProviderWirer[ExcelExporterDelegate] {

  /**
   * The exporter map comes from ExcelExporterProvider, so wiring covers its current entries.
   */
  override val xasComponentMap = ExcelExporterProvider.excelExporters
}
