/*
 * Describes a stored document template: its toplevel widgets, page width and height as strings,
 * PPI, four margins in inches, a style, an optional header and footer, and names. Each annotated
 * field carries the property name it is stored under, and the companion's apply reads those same
 * names from ModelData to rebuild an instance.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage._
import com.dravivo.model.projects._

/**
 * The container parameter has no ModelProperty annotation and is passed to apply separately, not
 * read from data. The stored name need not match the field name: showHeaderAndFooterOnFirstPage is
 * stored as ShowHeaderFooterFirstPage, so a rename must change both places.
 */
case class ModelDocumentTemplate(override val id: UUID,
                                 @ModelProperty(name = "Toplevels", elementType=classOf[ModelWidget]) toplevels: IndexedSeq[ModelWidget],
                                 @ModelProperty(name = "PageWidth") pageWidth: String,
                                 @ModelProperty(name = "PageHeight") pageHeight: String,
                                 @ModelProperty(name = "PPI") ppi: Int,
                                 @ModelProperty(name = "MarginLeftInInch") marginLeftInInch: Double,
                                 @ModelProperty(name = "MarginRightInInch") marginRightInInch: Double,
                                 @ModelProperty(name = "MarginTopInInch") marginTopInInch: Double,
                                 @ModelProperty(name = "MarginBottomInInch") marginBottomInInch: Double,
                                 @ModelProperty(name = "Style") style: ModelStyle,
                                 @ModelProperty(name = "Header") header: Option[ModelHeader],
                                 @ModelProperty(name = "Footer") footer: Option[ModelFooter],
                                 @ModelProperty(name = "ShowHeaderFooterFirstPage") showHeaderAndFooterOnFirstPage: Boolean,
                                 @ModelProperty(name = "Name") name: String,
                                 @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                 container: LazyContainer) extends ModelDocument

object ModelDocumentTemplate {

  // Reads each property from the stored model data by its model property name
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDocumentTemplate = {
    // Arguments are positional, so their order must match the constructor's. Swapping two Double
    // margins or the two String sizes would still compile but load the wrong values.
    new ModelDocumentTemplate(
      id,
      data("Toplevels"),
      data("PageWidth"),
      data("PageHeight"),
      data("PPI"),
      data("MarginLeftInInch"),
      data("MarginRightInInch"),
      data("MarginTopInInch"),
      data("MarginBottomInInch"),
      data("Style"),
      data("Header"),
      data("Footer"),
      data("ShowHeaderFooterFirstPage"),
      data("Name"),
      data("QualifiedName"),
      container
    )
  }
}
